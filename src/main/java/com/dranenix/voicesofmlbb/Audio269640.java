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

import com.dranenix.voicesofmlbb.CacheItem.CacheState;
import com.dranenix.voicesofmlbb.Playlist.AdvanceReason;
import com.dranenix.voicesofmlbb.Playlist.PlaylistExpander;
import com.dranenix.voicesofmlbb.Playlist.PlaylistSource;
import com.dranenix.voicesofmlbb.Playlist.RepeatMode;
import com.dranenix.voicesofmlbb.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Displays a soundboard list of audio tracks and allows the user to play them or set one
 * as the device ringtone, notification sound or alarm sound.
 */
public class Audio269640 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Inner classes
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        // Receiver methods

        /**
         * This method is called by the android system when a broadcast matching the
         * filter specified when this receiver was registered to the BroadcastManager is received.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives the audio service's local broadcasts. It is registered in onStart and removed in
     * onStop, so nothing arrives while the activity is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // Receiver methods

        /**
         * This method is called by the android system when a broadcast matching the
         * filter specified when this receiver was registered to the BroadcastManager is received.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every service broadcast is dropped unless the service holds this activity's own
            // playlist, so events for another list never move this seek bar or title. The check
            // comes before the action tests and covers all actions.
            if (!isPlaylistActive()) return;

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state has changed (playing, paused, stopped)

                final String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                final int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // Notify data set changed so the list highlights the current track

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                // Update seek bar and current time

                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(seekPosition);

                    // The time view is looked up lazily and cached. It stays null when the layout
                    // has no time_current view, so the lookup repeats only while the view is
                    // absent.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Change in now playing text (for streams) - nothing to do

            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed - nothing to do

            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // An error occurred

                final String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                // A service error replaces the track title. Through trackTitle it also survives
                // recreation in the saved instance state.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        // Receiver methods

        /**
         * This method is called by the android system when a broadcast matching the
         * filter specified when this receiver was registered to the BroadcastManager is received.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receives the playlist manager's results. It is registered only between onStart and onStop,
     * which is why onRestart checks the manager's status again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Receiver methods

        /**
         * This method is called by the android system when a broadcast matching the
         * filter specified when this receiver was registered to the BroadcastManager is received.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded

                final boolean isPlaylistActive = (audioService != null &&
                                                  (audioService.getPlaylist() == null ||
                                                   audioService.getPlaylist().isSamePlaylist(playlist)));
                // isPlaylistActive above and both modes are read while playlist still holds the
                // old list. After the assignment below, isSameAs and the mode fallbacks would
                // compare against the loaded list instead. A service with no playlist counts as
                // active, so it adopts the loaded one.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio269640_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The repeat and shuffle modes stored in the file are overwritten with the
                    // current ones, so the saved preference wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize loaded playlist with playback state

                    synchronizePlaylist(playlist);
                    refreshPlaylistView();
                    // Saving right after a load writes the file back with the modes just applied.
                    savePlaylist();
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

            } else if ("com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Could not load the playlist

                expandPlaylist();

            } else if ("com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded

                final boolean isPlaylistActive = (audioService != null &&
                                                  (audioService.getPlaylist() == null ||
                                                   audioService.getPlaylist().isSamePlaylist(playlist)));
                // Same sequence as PLAYLIST_LOADED, and read before playlist is replaced for the
                // same reason. No save follows because the expand request already carries
                // SAVE_AFTER_EXPANDING.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio269640_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize loaded playlist with playback state

                    synchronizePlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Runs whether or not a playlist came back, so the refresh animation ends with
                // every finished expansion.
                stopRefreshAnimation();

            } else if ("com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved - nothing to do

            } else if ("com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error occurred

                final String statusText = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status text must be the exact name of a PlaylistStatus constant. valueOf
                    // throws IllegalArgumentException for anything else, and that exception would
                    // escape onReceive.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the refresh animation if it was started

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
     * Brings each track's cache state in line with the cache preferences, the files on disk and,
     * when the audio service is bound, its playback state. The result is a Boolean that tells
     * onPostExecute whether the list must redraw. The loops stop between items once the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Object> {

        // State values
        Audio269640 audio;              // Synchronizing audio

        /**
         * Performs the synchronization operation in the background.
         */
        @Override
        protected Object doInBackground(final Object... params) {

            // Check that we have a playlist and the cache service is loaded

            boolean someCacheStateChanged = false;
            // With no playlist or no bound cache service there is nothing to compare, and the task
            // returns false.
            if (audio.playlist != null && audio.audioCacheService != null) {

                // Check cache preferences to see how to proceed

                final boolean keepTracksCached = CachePreferences.isCacheEnabled();
                final boolean downloadQueuedTracks = CachePreferences.isAutoDownloadEnabled();

                // Without an audio service nothing can be playing, so only the downloaded flag and
                // the DOWNLOADED state are reconciled.
                if (audio.audioService == null) {

                    // No audio service, so only the download states are synchronized

                    final int itemCount = audio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            // getCacheItem is called only after isCached holds for the same URL,
                            // so its result is used without a null check.
                            if (audio.audioCacheService.isInCache(url)) {

                                // The item is (or was) in the cache

                                final CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
                                // "Downloaded" has two forms: the downloaded flag and the
                                // DOWNLOADED state. A flagged item stays flagged only while tracks
                                // are kept and its file still exists; otherwise the flag is
                                // cleared.
                                if (cacheItem.downloaded) {

                                    // It is flagged as downloaded

                                    if (keepTracksCached && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    // Downloaded tracks are not being kept, or the file is missing

                                    audio.audioCacheService.markDownloaded(url, false);
                                } else {
                                    // Unflagged items not in the DOWNLOADED state are left alone.
                                    // A DOWNLOADED item gets the flag when its file is kept and
                                    // present, and otherwise falls back to NONE.
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    // It is marked as downloaded

                                    if (keepTracksCached && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        audio.audioCacheService.markDownloaded(url, true);
                                    } else {
                                        // Downloaded tracks are not being kept, or the file is missing

                                        audio.audioCacheService.setCacheStatus(url, CacheState.NONE);
                                    }
                                }
                                // In this branch every cached item that was not skipped counts as
                                // a change, even if the call left it as it was.
                                someCacheStateChanged = true;
                            }
                        }
                    }
                } else {

                    // We have a running audio service. Sync playback states too.

                    // Determine if the current playlist is active

                    final boolean isPlaylistActive = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead.
                    // Every use of isCurrentTrack below is also gated by isPlaylistActive.
                    final AudioItem currentTrackItem = (isPlaylistActive ?
                                                        audio.audioService.getCurrentItem() :
                                                        AudioItem.empty());

                    // Synchronize every item

                    final int itemCount = audio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;

                            // Check if it's the current item that's playing

                            final boolean isCurrentTrack = audioItem.isSameAs(currentTrackItem);

                            // Same reconciliation as above, except that a flagged item that is
                            // kept as it is does not count as a change here.
                            if (audio.audioCacheService.isInCache(url)) {

                                // The item is (or was) in the cache

                                final CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {

                                    // It is flagged as downloaded

                                    if (!(keepTracksCached && audio.isCachedFileAvailable(cacheItem.fileName))) {
                                        // Downloaded tracks are not being kept, or the file is missing

                                        audio.audioCacheService.markDownloaded(url, false);
                                        someCacheStateChanged = true;
                                    }

                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // It is marked as downloaded

                                    if (keepTracksCached && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        audio.audioCacheService.markDownloaded(url, true);
                                    } else {
                                        // Downloaded tracks are not being kept, or the file is missing

                                        audio.audioCacheService.setCacheStatus(url, CacheState.NONE);
                                    }

                                    someCacheStateChanged = true;
                                }

                                final CacheState state = cacheItem.state;
                                // QUEUED items are downloaded only when the preference allows it;
                                // live streams and items that are not downloadable are skipped. A
                                // PLAYING or STREAMING state on anything other than the service's
                                // current track of this list is reset to STOPPED.
                                if (downloadQueuedTracks && state == CacheState.QUEUED) {

                                    // Queue its download. Ignore live streams.

                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        audio.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
                                           (!isPlaylistActive || !isCurrentTrack)) {

                                    // It's not the current track. Set its status to "stopped"

                                    audio.audioCacheService.setCacheStatus(url, CacheState.STOPPED);
                                    someCacheStateChanged = true;
                                }
                            }

                            // The current track's state is taken from the service last, overriding
                            // anything set above. A service that is neither playing nor paused
                            // leaves it unchanged.
                            if (isPlaylistActive && isCurrentTrack) {

                                // Set the state of the current track

                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setCacheStatus(url, CacheState.STREAMING);
                                    } else {
                                        audio.audioCacheService.setCacheStatus(url, CacheState.PLAYING);
                                    }
                                    someCacheStateChanged = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setCacheStatus(url, CacheState.PAUSED);
                                    someCacheStateChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                // No cache service to synchronize with
            }
            // Boxed to a Boolean as the task result; onPostExecute casts it back.
            return someCacheStateChanged;
        }

        /**
         * Invoked if the task is cancelled before completion.
         */
        @Override
        protected void onCancelled() {
        }

        /**
         * Invoked when the operation completes normally and has not been cancelled.
         */
        @Override
        protected void onPostExecute(final Object result) {
            final Boolean someCacheStateChanged = (Boolean)result;
            // A cancelled task never redraws, even if it changed states before the cancel.
            if (!isCancelled() && someCacheStateChanged && audio.recyclerView != null) {

                // Notify data set changed so the list shows the new cache states

                final RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Activity resource id
    private static final int ACTIVITY_TITLE_RESOURCE_ID = R.string.Audio269640_activity_title;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed-dialog calls; the framework creates and restores dialogs by these ids,
     * so they must stay distinct.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Request code of the "modify system settings" activity
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Preference key of the saved list position
    private static final String SAVED_LIST_POSITION = "listIndex";

    // Intent extra holding the index of the track to play automatically
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    // State values

    private static boolean enabled = true;
    private static ParentChecker navigationHelper = new ParentChecker();        // Parent helper

    private AudioService audioService;                                          // Audio service
    private AudioCacheService audioCacheService;                                // Audio cache service

    private boolean cacheBound;                                                 // Cache bound flag

    private Playlist playlist;                                                  // Current playlist
    private PlaylistHolder cacheHandle;

    private boolean showShareOption = false;                                    // Show share option in context menu
    private boolean showRingtoneOption = true;                                  // Show set-as-ringtone option in context menu
    private boolean showNotificationOption = true;                              // Show set-as-notification option in context menu
    private boolean showAlarmOption = true;                                     // Show set-as-alarm option in context menu
    private boolean showShareAction = false;                                    // Show share action in activity actionbar
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;                          // Audio service broadcast receiver
    private SetRingtoneReceiver setRingtoneReceiver;                            // Set ringtone broadcast receiver
    private PlaylistManagerReceiver playlistManagerReceiver;                    // Playlist manager broadcast receiver
    private LocalBroadcastManager broadcastManager;                             // Broadcast manager

    String trackInfoTitle;                                                      // Displayed track info - title
    String trackInfoAlbum;                                                      // Displayed track info - album
    String trackInfoArtist;                                                     // Displayed track info - artist
    String trackInfoYear;                                                       // Displayed track info - year
    String trackInfoShoutcast;                                                  // Displayed track info - shoutcast info
    String trackInfoDescription;                                                // Displayed track info - description
    int trackInfoScrollY;
    private View trackInfoView;                                                 // Track info view, to be inflated in dialog
    AudioItem pendingTrackItem;                                                 // Track item whose info is being fetched
    TrackInfoTask currentTask;                                                  // Current track info task

    private CacheSyncTask cacheSyncTask;                                        // Cache synchronization async task handler

    /**
     * -1 means no theme color has been fetched yet; onCreate fills it in only in that case.
     */
    int themeColor = -1;                                                        // Theme swatch color
    private int toolbarSwatch;                                                  // Toolbar swatch color
    /**
     * Request codes from requestStorageAndSet and requestWriteSettingsAndSet are kept here because
     * the answer arrives in a separate callback. -1 means no request is pending. This field is not
     * saved with the instance state.
     */
    private int pendingRequestCode = -1;                                        // Pending request code
    /**
     * Playlist position to set once the permission arrives. It is always reset to -1 together with
     * pendingRequestCode.
     */
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;                          // Player type
    private Toast toast = null;                                                 // Toast reference

    private int positionSentinel = -536870913;
    private int durationSentinel = -536870913;

    private TextView currentTimeView;                                           // Current time TextView, or null if none
    private SeekBar seekBar;                                                    // SeekBar, or null if none
    private TextView trackTitleView;                                            // Track title TextView, or null if none
    private String trackTitle;                                                  // Title of current track

    /**
     * True only between onServiceConnected and an unbind or disconnect.
     */
    private boolean serviceBound = false;                                       // Service bound flag
    /**
     * Set as soon as bindService is called, so onStart does not bind twice while the connection is
     * still pending. onStop clears it only when the binding had completed.
     */
    private boolean serviceBindRequested = false;                               // Service bind requested flag
    private ServiceConnection playerConnection = new ServiceConnection() {

        // This method is called back when the service is bound to its client (in this case the activity)

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder serviceBinder) {

            // Save the service instance

            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
            // If the playlist is still loading, playlist is null here and auto-play is left to
            // refreshPlaylistView.
            serviceBound = true;

            // Initialize the audio service to the playlist view

            if (playlist != null && audioService != null) {

                // Use the current service playlist, if there is one and it's not empty

                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // The view's playlist is reconciled with the service's. If the service already
                    // holds an equal, non-empty list, that object is adopted so both sides share
                    // one current index. A different non-empty list is left in place, so binding
                    // never interrupts another list's playback.
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // Use the playlist from the service so they are both the same

                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        // Update the list with the new playlist

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service playlist is empty so set it with the current view's playlist

                    audioService.setPlaylist(playlist);
                    // A missing or empty service playlist is replaced with this one, with
                    // auto-play off.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // Start playing the selected track, if there is one

                if (autoPlayTrackIndex >= 0) {

                    // Play the specified track

                    playTrack(autoPlayTrackIndex);
                    // Both auto-play requests are cleared once handled, so refreshPlaylistView
                    // does not start the track a second time.
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {

                    // Play the first track

                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // This method is called back if the service has unexpectedly disconnected

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // This method is called back when the cache service is bound

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder serviceBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
            cacheBound = true;
            // Cache state is kept in a file shared by all lists, plus one file named for this
            // activity.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio269640_cache.dat");
        }

        // This method is called back if the cache service has unexpectedly disconnected

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // cacheHandle belongs to the binding and is dropped with it.
            cacheHandle = null;
        }
    };

    boolean showingTrackInfo;                                                   // Track info currently displayed?

    private boolean retainingInstance;                                          // Activity retaining instance for config change?
    private boolean autoPlayPending;                                            // Auto-play of the first track pending?
    private int autoPlayTrackIndex = -1;                                        // Index of the track to play automatically

    private boolean playlistExpandable;                                         // Allow playlist to be expanded?
    private MenuItem refreshMenuItem;                                           // Refresh options menu item
    private boolean refreshProgressPending;                                     // Progress animation pending
    private boolean needRefresh;                                                // Need refresh options menu item?
    private int displayRotation = -1;                                           // Display rotation (saved when created)

    private Runnable seekUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {

                // Update seek bar, if enabled

                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // getPosition returns -1 before a position exists. The bar is still set to it,
                    // which ProgressBar clamps to its minimum, and the clock shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        // Update time display

                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {

                        // Position not available yet

                        seekBar.setProgress(position);

                        // Update time display

                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    // Keep updating at 1-sec intervals as long as we're playing

                    if (audioService.isPlaying()) {
                        // The runnable reposts itself every 1000 ms only while playing. Once
                        // playback stops it ends, and it must be posted again to resume updates.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips the time view. blinkVisible starts false, so the ticks go
                // INVISIBLE, VISIBLE, INVISIBLE and so on.
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;                                        // Current-time display blink state

    /**
     * Created on the thread that builds the activity, so runnables posted through it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();                              // Activity UI-thread handler

    // Activity methods

    /**
     * Formats the "now playing" text using the specified track item.
     */
    private String buildNowPlayingText(final AudioItem trackItem) {
        // Example: title "Intro", album "Live", no artist, comment "Remix" gives "Intro (Live,
        // Remix)". With a shareable URI, a space and the URI follow. A null item still yields the
        // listening_to text with an empty argument.
        String nowPlaying = "";

        // Build the now playing text, typically "TrackTitle (AlbumTitle, Artist, Year)"

        if (trackItem != null) {
            final String title = trackItem.title;
            // Without a title, only the URI is used, never the album, artist or year.
            if (title != null && title.length() > 0) {

                // Now playing text includes the track title, and optionally an album title, artist and/or year

                final String albumTitle = trackItem.album;
                final String artist = trackItem.artist;
                final String comment = trackItem.year;
                final boolean hasAlbumTitle = (albumTitle != null && albumTitle.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasComment = (comment != null && comment.length() > 0);

                nowPlaying = title;
                if (hasAlbumTitle || hasArtist || hasComment) {
                    nowPlaying += " (";
                    if (hasAlbumTitle) {
                        nowPlaying += albumTitle;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasComment) {
                            nowPlaying += ", " + comment;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasComment) {
                            nowPlaying += ", " + comment;
                        }
                    } else if (hasComment) {
                        nowPlaying += comment;
                    }
                    nowPlaying += ")";
                }
                if (trackItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += trackItem.uri;
                }
            } else {
                final String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying += trackItem.uri;
                }
            }
        }
        // The result is always wrapped in listening_to, so it is never empty, even when nowPlaying
        // is.
        return (getString(R.string.listening_to, nowPlaying));
    }

    /**
     * Requests external storage access, then sets the item as the requested sound.
     */
    private void requestStorageAndSet(final int menuGroup, final int itemIndex) {
        // Remember this request

        pendingRequestCode = menuGroup;
        // menuGroup doubles as the permission request code: 1 ringtone, 2 notification, 3 alarm.
        // These match the context menu group ids and the cases in onRequestPermissionsResult, so
        // changing one set means changing all three.
        pendingItemIndex = itemIndex;

        // Check write external storage permission

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The permission is not granted.
            // Should the app show the user a rationale why this permission is needed?
            // If so, show a dialog to explain why the permission was requested, and when
            // the user closes the dialog then request again.
            // If not, request the permission right away.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When a rationale is due, the permission is requested only after the user
                // confirms. Cancel or dismiss drops the pending request.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:

                                    // User clicked OK.
                                    // Request the permission, the activity result will be
                                    // received in onRequestPermissionsResult( ) below.

                                    ActivityCompat.requestPermissions(
                                        Audio269640.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:

                                    // User clicked cancel

                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                default:

                                    // Ignore anything else.

                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {

                            // User cancelled the dialog.

                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {

                // Request the permission immediately.
                // The activity result will be received in onRequestPermissionsResult( ) below.

                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
            }
        } else {

            // Permission was already granted

            switch (menuGroup) {
                // With the permission already held, the sound is set at once and the pending
                // request is cleared.
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Starts the playlist manager service to load the playlist from disk.
     */
    private void startPlaylistLoad(final long maxFileAgeInMs) {
        // Loads the saved playlist file through the manager service. The answer comes back as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through playlistManagerReceiver.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.action.LOAD", null, this, Audio269640_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269640_playlist.json");
        // One day (86,400,000 ms) on a normal start, 0 when track info is showing or being
        // fetched.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeInMs);           // Only read if not older than the specified number of millisecs
        startService(intent);
    }

    /**
     * Shows track info for the specifed track item and download result.
     * The dialog is shown on the UI thread.
     */
    void showTrackInfo(final AudioItem trackItem, final DownloadResult result) {
        // Cleared first, so onSaveInstanceState no longer saves the item and a later prepare of
        // DIALOG_PROGRESS starts no new fetch.
        currentTask = null;
        pendingTrackItem = null;

        // Show the track info dialog on the UI thread

        if (handler != null) {
            // Task callbacks may arrive off the UI thread, so the dialog work is posted to the
            // handler.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio269640.this.removeDialog(DIALOG_PROGRESS);

                    // Set the track info data

                    String shoutcastInfo = "";
                    // DownloadResult.empty() is compared by reference here. An empty result and
                    // null both show only the item's title.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = trackItem.title;
                    } else {
                        final String NEWLINE = System.getProperty("line.separator");
                        trackInfoTitle = trackItem.title;
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle += NEWLINE + NEWLINE + result.getSongTitle();
                        }
                        // Online status depends only on status being non-zero. Each line is filled
                        // from a string resource with the listener counts and bitrate, separated
                        // by the platform line separator.
                        shoutcastInfo =
                            getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + NEWLINE +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + NEWLINE +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + NEWLINE +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // The scroll resets to the top for new info; only a restored dialog keeps its
                    // saved offset.
                    trackInfoScrollY = 0;

                    // Show the track info dialog

                    Audio269640.this.showingTrackInfo = true;
                    Audio269640.this.showDialog(DIALOG_TRACK_INFO);

                    Audio269640.this.isDifferentFromLastHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Sets the repeat mode in the playlist and audio service.
     */
    private void setRepeatMode(final RepeatMode mode, final String statusText) {
        // Applied to the service and the playlist first, then persisted.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the new repeat mode

        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        // Same file and REPEAT_MODE key as loadRepeatMode. The enum name is stored, so renaming a
        // RepeatMode constant makes older saved values fail to load.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        // Show the new repeat mode

        if (statusText != null && statusText.length() > 0) {
            if (statusText != null && statusText.length() > 0) {
                // One Toast is reused, so quick repeated taps replace its text instead of queuing
                // several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(statusText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows a permission dialog before requesting the actual permission.
     */
    private void showPermissionDialog(final String permissionText, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. A back
        // press or a touch outside goes to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(permissionText)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Returns true if the specified string differs from the last status HTML.
     */
    private boolean isDifferentFromLastHtml(final String html) {
        // Null never counts as different.
        return (html != null && !html.equals(lastStatusHtml));
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        currentTask = null;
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

    volatile String lastStatusHtml;                                           // Last status HTML

    /**
     * Requests the "modify system settings" permission.
     */
    private void requestWriteSettingsAndSet(final int menuGroup, final int itemIndex) {
        // Remember this request

        pendingRequestCode = menuGroup;
        // Same pending-request bookkeeping as requestStorageAndSet. The settings screen returns to
        // onActivityResult with REQUEST_WRITE_SETTINGS, which continues into the storage check.
        pendingItemIndex = itemIndex;

        // Explain why the permission is needed before opening the settings screen

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            // User clicked OK.
                            // Request the permission via the settings activity.
                            // The activity result will be received in onActivityResult( ) below.

                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this app directly.
                            intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:

                            // User clicked cancel

                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        default:

                            // Ignore anything else.

                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {

                    // User cancelled the dialog.

                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Synchronizes the specified playlist with the playlist and current track of the audio service.
     */
    private void synchronizePlaylist(final Playlist newPlaylist) {
        // Keeps the service and a freshly loaded playlist on the same track. Callers assign
        // playlist before calling, so playlist and newPlaylist are the same object there.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list already matches, the index search is skipped and only the
                // playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service holding an unrelated list is left untouched: this returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only while it still points at the item the
                    // service reports as current. Otherwise the item is searched for in the new
                    // list, first as an item, then by its URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service on both paths that reach this line.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A null service playlist skips the matching above, and newPlaylist is simply adopted.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Keeps the text for onSaveInstanceState even when no title view exists.
     */
    private void setTrackTitle(final String trackTitle) {
        this.trackTitle = trackTitle;

        // Update the track title TextView

        if (trackTitleView == null) {
            // Looked up again after playTrack or onStop clears the cached view.
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Returns true if the specified cached file exists on disk.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        // A null or empty file name counts as missing, and so does any name while the cache
        // service is unbound.
        return (audioCacheService != null &&
                fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getLocalPath(fileName)).exists());
    }

    /**
     * Plays the track at the specified playlist index.
     */
    private void playTrack(final int itemIndex) {
        // The current index is set before the service receives the list, so the service starts
        // from the clicked position.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        // Get the track item

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // recyclerView must exist; it is set in onCreate. Without an adapter or a service nothing
        // plays, although the current index has already moved.
        final AudioItem trackItem = (adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null);
        if (trackItem != null && audioService != null) {

            // Set its playlist

            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // Start the service

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Forces setTrackTitle to look the view up again.
            trackTitleView = null;

            // Bind to the service if it's not already bound

            if (!serviceBound) {
                // Binding with the play intent as well; serviceBindRequested stops onStart from
                // binding a second time.
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets a track as the default sound of the specified type.
     */
    private void setAsSound(final int positionInList, final int ringtoneType) {

        // Make sure we have an external storage

        if (!isExternalStorageMounted()) {
            // Storage is checked before anything else, so even a live stream first reports missing
            // storage.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

        } else {

            // Make sure we've got a playlist

            if (playlist != null) {

                // Make sure the item is loaded and it's not a live stream

                AudioItem item = null;
                // An invalid position, including -1, leads to the could-not-get-item toast.
                if (playlist.isValidIndex(positionInList)) {
                    item = playlist.getItem(positionInList);
                }
                if (item != null) {
                    // Live streams are refused for every sound type; the telephony check applies
                    // to ringtones only.
                    if (item.type.isLiveStream()) {

                        // Live streams cannot be set as sounds (ringtone, notification, alarm)

                        String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        // The device doesn't have telephony

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {

                        // Start the set ringtone service to set this item

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns the display name of the specified ringtone type.
     */
    private String getSoundTypeName(final int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: stringResId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: stringResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: stringResId = R.string.alarm_sound; break;
            // Only the three RingtoneManager types are accepted. Any other value throws, including
            // from the toast paths in setAsSound.
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return (getString(stringResId));
    }

    /**
     * Creates and returns the event name.
     */
    private static String getEventName() {
        return ("Soundboard".toLowerCase() + "_event");
    }

    /**
     * Asynchronously expands the playlist.
     */
    private void expandPlaylist() {
        Intent intent;

        // Start the playlist manager service to expand the playlist

        intent = new Intent(
            "com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio269640_PlaylistManager.class
        );
        // The manager fills the tracks from the resource arrays. This seed playlist carries only
        // the id, source, modes and owner class, and its id matches the one onCreate builds.
        PlaylistExpander builder = new PlaylistExpander(this);
        builder.id = "Audio269640/playlist_76";
        builder.source = PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // The seed is handed over through a static setter, so it must be set before startService.
        Audio269640_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269640_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269640_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269640_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269640_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269640_playlist.json");
        // The manager saves the expanded list itself, which is why the EXPANDED handler does not.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service to expand the playlist

        startService(intent);
        // The animation stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Refreshes the playlist view to reflect current data.
     */
    private void refreshPlaylistView() {
        // Creates the adapter on the first call and swaps the new list into it on later calls.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269640));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the position saved by saveListPosition after every refresh, including one
            // started from the refresh menu.
            restoreListPosition();

            // Start playing the track, if necessary

            if (playlist != null && audioService != null) {
                boolean isServicePlaylist;
                if (autoPlayTrackIndex >= 0) {
                    isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-play starts only when the service is stopped, or paused on another
                    // list. It never cuts into current playback or takes over a paused track of
                    // this list.
                    if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // The requested index is used up even when playback was not started.
                    autoPlayTrackIndex = -1;
                } else if (autoPlayPending) {
                    isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                        playTrack(0);
                    }
                }
                // autoPlayPending is cleared whenever the service is available, whether or not a
                // track started.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Returns the saved repeat mode, or else the repeat mode of the playlist or the audio service.
     */
    private RepeatMode getRepeatMode() {
        // The saved preference wins. The playlist, then the service, are consulted only when no
        // preference file is available.
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return (mode);
    }

    /**
     * Returns the shuffle mode, which is always sequential.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return (mode);
    }

    /**
     * Loads and returns the repeat mode.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to OFF when nothing is saved, so this never returns null while the
            // preference file exists.
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // RepeatMode constant.
            mode = RepeatMode.valueOf(name);
        }
        return (mode);
    }

    /**
     * Restores the previously saved list position, or the first row if none was saved.
     */
    private void restoreListPosition() {
        // Uses the activity's private preference file, separate from the named file that holds the
        // repeat mode.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With no saved value, the list scrolls to row 0.
            int pos = prefs.getInt(SAVED_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the current list position.
     */
    private void saveListPosition() {

        // Save the current first-completely-visible-item position

        if (layoutManager != null) {
            // Saves the first fully visible row, so a partly scrolled row is not the one restored.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is returned when no row is fully visible, for example with an empty
            // list; it is stored as 0.
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_POSITION, pos);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the audio service is using this activity's playlist.
     */
    private boolean isPlaylistActive() {
        // True only when the service is bound, this activity has a playlist, and the service holds
        // the same list.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * This method returns true if the user can modify system settings,
     * or false if they have not yet granted this permission.
     */
    private boolean canWriteSystemSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions have no runtime grant for
        // this, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return (Settings.System.canWrite(this));
        }
        return (true);
    }

    /**
     * This method returns true if the device has telephony, and false otherwise.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none.
        return (telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only media fail the check.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return (mounted);
    }

    /**
     * Starts the refresh animation, if the options menu is available.
     */
    private void startRefreshAnimation() {
        // Before the options menu exists, refreshMenuItem is null. The request is then kept in
        // refreshProgressPending and replayed by onCreateOptionsMenu.
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        refreshProgressPending = startProgress;
    }

    /**
     * Stops the refresh animation, if the options menu is available.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in every case, so a stop before the menu exists also cancels a pending start.
        refreshProgressPending = false;
    }

    /**
     * Saves the current playlist.
     */
    private void savePlaylist() {

        // Start the service to save the current playlist

        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.action.SAVE", null, this, Audio269640_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269640_playlist.json");
        // The playlist is handed to the manager through a static setter before the service starts.
        Audio269640_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handle playlist item click of the specified item.
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            // Report the play event

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio269640");
        }
    }

    /**
     * Called to create the context menu for the specified item at the given view position.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int viewPosition) {
        if (playlist != null) {
            if (playlist.isValidIndex(viewPosition)) {
                final AudioItem audioItem = playlist.getItem(viewPosition);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneOption) {
                    if (hasTelephony()) {
                        // The item id is the playlist position and the group id selects the
                        // action; onContextItemSelected reads them back that way. The ringtone
                        // entry appears only on devices with telephony.
                        menu.add(1, viewPosition, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationOption) {
                    menu.add(2, viewPosition, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(3, viewPosition, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    menu.add(4, viewPosition, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Returns the activity title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(ACTIVITY_TITLE_RESOURCE_ID));
    }

    /**
     * Returns "Soundboard" as the activity type for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Returns true for activities that handle custom color themes.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * Returns an array of parent class names for navigating "up" through the app.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * Returns true if this is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns true if the parent activity can be reached from here.
     */
    @Override
    protected boolean isParentReachable() {
        return (navigationHelper.isReachable(this, "material"));
    }

    /**
     * Returns true if this activity has a toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    /**
     * Called when an activity launched from this activity exits, giving you the
     * requestCode and resultCode you started it with, the Intent data returned, and any
     * additional data from it.
     */
    @Override
    public void onActivityResult(final int requestId, final int resultId, final Intent data) {

        // Process permissions changes

        switch (requestId) {
            // 50 is kept apart from the permission request codes 1 to 3.
            case REQUEST_WRITE_SETTINGS:

                // Modify system settings permission request completed
                // Check if the user granted this permission

                if (canWriteSystemSettings()) {
                    // With the settings permission now granted, the same request continues into
                    // the storage check, which may ask again and answer in
                    // onRequestPermissionsResult.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestStorageAndSet(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    // Permission was denied

                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        // Pass the activity result up to the superclass

        super.onActivityResult(requestId, resultId, data);
    }

    /**
     * This method is called when the user has pressed the back button on the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a view has been clicked.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent. getCurrentIndex can also be -1 when
                    // nothing has been selected yet, and that value is sent as it is.
                    serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(serviceIntent);

                    // Report the play event

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269640");

                }
            } else if (id == R.id.pause) {

                // Pause the audio service

                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {

                    // Stop the audio service

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {

                // If the audio service is playing the current list then ask it for the previous track
                // Otherwise just move the current item selection in the list

                if (isPlaylistActive()) {

                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // When another list is playing, prev and next only move this list's selection
                    // and redraw; nothing plays.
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

                // If the audio service is playing the current list then ask it for the next track
                // Otherwise just move the current item selection in the list

                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {

                // Shuffle mode is not applied

                ShuffleMode newShuffleMode;
                String resultText;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = ShuffleMode.SHUFFLE;
                    resultText = getString(R.string.audio_shuffle_is_on);
                } else {
                    newShuffleMode = ShuffleMode.SEQUENTIAL;
                    resultText = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {

                // Cycle between sequential, repeat one track, and repeat all tracks

                RepeatMode newRepeatMode;
                String resultText;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, showing a toast with the
                // new mode each time.
                switch (getRepeatMode()) {
                    case OFF:
                        // New repeat mode = Repeat one
                        newRepeatMode = RepeatMode.ONE_TRACK;
                        resultText = getString(R.string.repeating_current_song);
                        setRepeatMode(newRepeatMode, resultText);
                        break;
                    case ONE_TRACK:
                        // New repeat mode = Repeat all
                        newRepeatMode = RepeatMode.ALL_TRACKS;
                        resultText = getString(R.string.repeating_all_songs);
                        setRepeatMode(newRepeatMode, resultText);
                        break;
                    case ALL_TRACKS:
                        // New repeat mode = Sequential (Repeat OFF)
                        newRepeatMode = RepeatMode.OFF;
                        resultText = getString(R.string.repeat_is_off);
                        setRepeatMode(newRepeatMode, resultText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called when a context menu item is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;

        // Get the position of the selected item

        int position = menuItem.getItemId();
        // The item id carries the playlist position; -1 means no item is known.
        if (position != -1) {

            // Determine which of the context menu options was selected

            final int groupId = menuItem.getGroupId();
            // Groups 1 to 3 require the system settings permission before the storage permission,
            // and each runs only while its option is enabled.
            switch (groupId) {
                case 1:

                    // The Ringtone menu item was selected.

                    if (showRingtoneOption) {

                        // Set the item as the phone ringtone

                        if (canWriteSystemSettings()) {

                            // Check access to write external storage, and if we already have it
                            // then set this item as the phone ringtone.

                            requestStorageAndSet(1, position);

                        } else {
                            requestWriteSettingsAndSet(1, position);
                        }
                    }
                    break;

                case 2:

                    // The notification sound menu item was selected.

                    if (showNotificationOption) {

                        // Set the item as the notification sound

                        if (canWriteSystemSettings()) {

                            // Check access to write external storage, and if we already have it
                            // then set this item as the notification sound.

                            requestStorageAndSet(2, position);

                        } else {
                            requestWriteSettingsAndSet(2, position);
                        }
                    }
                    break;

                case 3:

                    // The alarm sound menu item was selected.

                    if (showAlarmOption) {

                        // Set the item as the alarm sound

                        if (canWriteSystemSettings()) {

                            // Check access to write external storage, and if we already have it
                            // then set this item as the alarm sound.

                            requestStorageAndSet(3, position);

                        } else {
                            requestWriteSettingsAndSet(3, position);
                        }
                    }
                    break;

                case 4:

                    // The Share option was selected

                    if (showShareOption) {
                        Intent intent = null;
                        int errorResId;
                        if (playlist != null) {

                            // Get the selected item

                            AudioItem item = playlist.getItem(position);
                            if (item != null) {

                                // Get audio item attributes

                                final String description = buildNowPlayingText(item);
                                String shareText = (description.length() != 0 ? description : getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor)));

                                // Build the intent to share the data

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                errorResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorResId = R.string.error_no_playlist;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }

                        // Send the intent, unless it's null

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:

                    // Show the track info of the selected item

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case 11:

                    // Download and Play selected item

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Each pending intent gets a fresh request code from IdGenerator.
                                // PendingIntents that differ only in their extras count as the
                                // same one, so reusing a code would hand back an earlier intent
                                // with stale track extras.
                                final int downloadId = IdGenerator.nextId();

                                Intent intent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);

                                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                                if (playlist != null) {
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269640_PlaylistManager.getPrefsName());
                                String title = audioItem.title;
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                                }

                                // Add a pending intent to read the playlist

                                Intent loadIntent = Audio269640_PlaylistManager.createLoadIntent(this, "Audio269640_playlist.json");
                                // The manager's load intent is carried inside the play request, so
                                // whoever starts playback after the download can read this
                                // playlist's file.
                                final PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                // Pending intent to start playback after the download

                                final PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, downloadId, intent, 0);
                                if (autoPlayPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                                    } else {
                                        // Without a bound cache service, the same download is
                                        // requested by intent, carrying the auto-play pending
                                        // intent as an extra.
                                        Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                        startService(cacheIntent);
                                    }

                                    // Report the play event

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Soundboard", "Play", "Audio269640");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:

                    // Download selected item

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                                // Queue this track to be downloaded

                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:

                    // Stop the selected item if it's downloading

                    if (playlist != null) {
                        if (audioCacheService != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:

                    // Play the selected item

                    playTrack(position);

                    // Report the play event

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269640");
                    break;

                case 16:

                    // Pause the selected item

                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the position is the current item of the
                        // list the service holds; otherwise nothing happens.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                            // It's the current track being paused

                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            // Send a PAUSE intent to the audio service

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17:

                    // Stop the selected item

                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                            // It's the current track being stopped

                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            // Send a STOP intent to the audio service

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 18:

                    // Reset the playback position of the selected item

                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                            // It's the current track

                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            // The player is rewound only for the current track. For any other
                            // track, only the position stored under its item key is reset.
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                            }

                            refreshList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                            refreshList = true;
                        }

                        // Refresh the list

                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:

                    // Delete the selected item

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:

                    // Unknown menu item - pass it to the superclass

                    result = super.onContextItemSelected(menuItem);
            }
        } else {

            // Don't know which item was selected - pass it to the superclass

            result = super.onContextItemSelected(menuItem);
        }

        // Return the result to the system

        return result;
    }

    /**
     * Called when the activity is first created. 
     * This is where you should do all of your normal static set up: create
     * views, bind data to lists, and so on.
     */
    @Override
    public void onCreate(final Bundle instanceState) {
        super.onCreate(instanceState);

        // Initialize broadcast management

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title

        setToolbarTitle(ACTIVITY_TITLE_RESOURCE_ID);

        // Initialize UI

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);                                 // Optimize for fixed size items

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the theme color

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // Restore instance state

        boolean needGettingTrackInfo = false;
        if (instanceState != null) {
            // Restored before the playlist logic below, which reads showingTrackInfo and the
            // pending item to choose the file age.
            showingTrackInfo = instanceState.getBoolean(SHOWING_TRACK_INFO);
            lastStatusHtml = instanceState.getString(LAST_STATUS_HTML);
            pendingTrackItem = (AudioItem)instanceState.getParcelable(GETTING_TRACK_INFO_AUDIO_ITEM);
            // A saved pending item means a track info fetch was interrupted; preparing the
            // progress dialog again starts it anew.
            if (pendingTrackItem != null) {
                needGettingTrackInfo = true;
            }
            trackInfoTitle = instanceState.getString(TRACK_INFO_TITLE_TEXT);
            trackInfoAlbum = instanceState.getString(TRACK_INFO_ALBUM_TEXT);
            trackInfoArtist = instanceState.getString(TRACK_INFO_ARTIST_TEXT);
            trackInfoYear = instanceState.getString(TRACK_INFO_YEAR_TEXT);
            trackInfoShoutcast = instanceState.getString(TRACK_INFO_SHOUTCAST_TEXT);
            trackInfoDescription = instanceState.getString(TRACK_INFO_DESCRIPTION_TEXT);
            trackInfoScrollY = instanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            trackTitle = instanceState.getString(TRACK_TITLE_TEXT);
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            refreshProgressPending = instanceState.getBoolean(REFRESH_PROGRESS_PENDING);
            needRefresh = instanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = instanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // Get extras passed by intent, if any

        {
            Intent intent = getIntent();
            if (intent != null) {
                // -1 when the extra is absent, which turns off auto-play by index.
                autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
                intent.getBooleanExtra("fromNotification", false);
            }
        }

        // Initially assume no need to autoplay the first track, then obtain the playlist

        autoPlayPending = false;
        // While the manager is busy, no new load starts. Its result arrives through
        // playlistManagerReceiver, which is registered in onStart.
        final boolean isPlaylistManagerBusy = Audio269640_PlaylistManager.isLoadingOrExpanding(this);
        if (isPlaylistManagerBusy) {

            // Restore explicit expandable playlist info, if the activity is not being restored

            if (instanceState == null) {
                // Only on a fresh start; a restored activity already has playlistExpandable and
                // needRefresh from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269640_track_types, R.array.Audio269640_track_files);
                needRefresh = playlistExpandable;
            }

            // Update the refresh menu item if the playlist manager is still expanding

            if (Audio269640_PlaylistManager.isExpanding(this)) {
                // Reattaches the refresh animation to an expansion still running from before
                // recreation.
                startRefreshAnimation();
            }
        } else {

            // Check if the playlist can be loaded from the filesystem or expanded

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269640_track_types, R.array.Audio269640_track_files);
            if (playlistExpandable) {

                // Start loading the saved playlist

                needRefresh = true;
                // A saved file up to one day old is accepted on a normal start; the age is 0 while
                // track info is on screen or being fetched.
                startPlaylistLoad((!showingTrackInfo && !needGettingTrackInfo ? MILLISECS_IN_1_DAY : 0));
            } else {
                // Build the playlist from the track resources

                PlaylistExpander builder = new PlaylistExpander(this);
                // A list that cannot be expanded is built synchronously from the resource arrays,
                // with the same id the expand path uses.
                builder.id = "Audio269640/playlist_76";
                PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio269640_track_files, R.array.Audio269640_track_titles, R.array.Audio269640_track_descriptions, R.array.Audio269640_track_types);
                tracksBuilder.source = PlaylistSource.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();

                // Update the playlist view

                refreshPlaylistView();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad if necessary

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Determine the current display orientation

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Captured once per instance; onPause compares against it to tell a rotation from
            // leaving.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Called to create (dialogs).
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:

                // Create the track info view

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Create and return the track info dialog

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, int i) {
                            Audio269640.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            Audio269640.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_PROGRESS:

                // Create and return a progress dialog

                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the dialog aborts an active fetch. When no task is running,
                        // nothing is removed here.
                        if (Audio269640.this.currentTask != null) {
                            Audio269640.this.currentTask.cancel(true);
                            Audio269640.this.currentTask = null;
                            Audio269640.this.pendingTrackItem = null;
                            Audio269640.this.removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return(dialog);
    }

    /**
     * Initializes the contents of the Activity's standard options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Create the options menu from xml

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Delete the share option unless it's desired

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep a reference to the refresh options menu item, and switch in the progress action if necessary

        if (needRefresh) {
            // Kept so the animation can be switched later; a start requested before the menu
            // existed is replayed now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshAnimation();
            }
        } else {
            // Without expansion there is no refresh item, and null turns the animation calls into
            // no-ops.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, true));
    }

    /**
     * Called after the default delay to show an ad
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show ad if necessary

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Perform any final cleanup before the activity is destroyed. 
     */
    @Override
    public void onDestroy() {

        // Stop the audio service if it's playing and the activity isn't being recreated for a configuration change

        if (audioService != null &&
            !retainingInstance &&
            audioService.isPlaying()) {

            // Send a "stop playing" message to the service

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            // retainingInstance is true only after onRetainCustomNonConfigurationInstance has run,
            // so playback survives a configuration change but stops on a real exit.
            startService(intent);
        }

        // Cancel any pending track info task

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        // Cleared so this instance does not resume the fetch.
        pendingTrackItem = null;

        // Clear service reference

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handle selected item from the options menu.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;

        // Handle item selection

        switch (item.getItemId()) {

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:

                // Refresh the list

                {
                    // Saved first so refreshPlaylistView can scroll back once the expanded list
                    // arrives.
                    saveListPosition();             // Save the list position before starting refresh
                    expandPlaylist();

                    // Report the refresh event

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Refresh", "Audio269640");
                }

                result = true;
                break;

            case R.id.repeat_mode_all:

                // Set the repeat mode to all

                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:

                // Set the repeat mode to off

                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:

                // Set the repeat mode to single

                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:

                // Share current track info

                Intent sendIntent;
                {
                    String description = "";

                    // Compose the "Now Playing" text

                    if (audioService != null && audioService.isActive()) {

                        final String title = audioService.getNowPlayingText();
                        // The placeholder no_track text is never shared.
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, title);
                        }

                        // Add uri, if present

                        final AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null && trackItem.isRemote()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += trackItem.uri;
                        }
                    } else {
                        // A current index of -1 leaves the text empty, and the app name fallback
                        // below is used.
                        if (playlist == null || playlist.getCurrentIndex() == -1) {

                            // No playlist, or current item pointer not set yet, so leave description empty

                        } else {

                            // Use the currently selected track item to shape the "Listening to" text

                            AudioItem trackItem = playlist.getCurrentItem();
                            description = buildNowPlayingText(trackItem);
                        }
                    }

                    // Handle the case where the text is empty

                    if (description.length() == 0) {
                        String brandName = ThemeHelper.getThemeName(this, themeColor);
                        description = getString(R.string.listening_to, brandName);
                    }

                    // Send the intent

                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                    startActivity(sendIntent);

                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:

                {
                    ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
                }
                result = false;
                break;

            case R.id.shuffle_mode_on:

                {
                    ShuffleMode newMode = ShuffleMode.SHUFFLE;
                }
                result = false;
                break;

            case R.id.stop:

                // Stop playback if it's active

                if (audioService != null) {

                    // Start the stop intent

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }
        // Unhandled items, and the shuffle entries that return false, fall through to the
        // superclass.
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * Called when the activity is going into the background.
     * Stops playback unless the display rotation changed.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen stops playback. A rotation relaunch also pauses the activity, but
        // retainingInstance is not set yet at this point. So the display rotation saved in
        // onCreate is compared instead, and an unchanged rotation is taken to mean the user is
        // leaving.
        if (audioService != null &&
            audioService.isPlaying()) {

            final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                final int newRotation = display.getRotation();
                // A configuration change that keeps the same rotation, such as a locale switch, is
                // treated as leaving and stops playback.
                if (displayRotation == newRotation) {

                    // The orientation hasn't changed, so stop playing

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        // Save the current list position

        saveListPosition();

        // Flag that we are no longer retaining

        retainingInstance = false;
    }

    /**
     * Prepares a dialog before it is shown.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Update the dialog to reflect its current info

        switch (id) {
            case DIALOG_TRACK_INFO:

                // Update the track info

                if (showingTrackInfo && trackInfoView != null) {

                    // Update title

                    {
                        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
                        } 
                    }

                    // Update artist

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update album

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update year

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update shoutcast

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Update description

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position

                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        } 
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:

                // Runs on every prepare of the progress dialog, including when the framework shows
                // it again after recreation. The fetch therefore starts from whatever
                // pendingTrackItem holds.
                if (pendingTrackItem != null) {

                    // Start a task to get the track info

                    final AudioItem trackItem = pendingTrackItem;
                    if (trackItem.type.isLiveStream()) {
                        final String streamUri = trackItem.uri;
                        // A null stream URI, or one equal to lastStatusHtml, skips the network
                        // fetch and shows the item with an empty result.
                        if (isDifferentFromLastHtml(streamUri)) {

                            // Get the stream info

                            pendingTrackItem = trackItem;
                            Downloader.DownloadListener callback = new Audio269640TrackDownloadListener(this, trackItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            currentTask = streamInfoTask;
                            streamInfoTask.execute(streamUri);
                        } else {
                            showTrackInfo(trackItem, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;

                        // Callback shared by the asset and the remote file tasks

                        TrackInfoCallback callback = new TrackInfoCallback() {

                            /**
                             * This method is called after the track info task completes.
                             */
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {

                                // Get the tag info

                                if (trackInfo != null) {

                                    // Copy non-null field values

                                    trackInfoTitle = (trackInfo.title != null ? trackInfo.title : "");
                                    trackInfoArtist = (trackInfo.artist != null ? trackInfo.artist : "");
                                    trackInfoAlbum = (trackInfo.album != null ? trackInfo.album : "");
                                    trackInfoYear = (trackInfo.year != null ? trackInfo.year : "");

                                    // Show the track info

                                    Audio269640.this.showingTrackInfo = true;
                                    Audio269640.this.showDialog(DIALOG_TRACK_INFO);

                                } else {

                                    // Show "no info" message

                                    Toast.makeText(Audio269640.this, R.string.track_has_no_tag_info, Toast.LENGTH_SHORT).show();
                                }
                                Audio269640.this.removeDialog(DIALOG_PROGRESS);
                            }
                        };
                        if (trackItem.isAsset()) {

                            // Read the track info from the asset file

                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            currentTask = assetTask;
                            try {
                                String name = trackItem.uri;
                                final String folder = playlist.folder;
                                // Asset tracks sit under the playlist folder when one is set.
                                // Folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or
                                // empty folder uses the uri alone. This path needs playlist to be
                                // set.
                                if (folder != null && !"".equals(folder)) {
                                    name = folder + "/" + name;
                                }
                                // openFd throws IOException for a missing asset, and also for a
                                // compressed asset that cannot be mapped directly.
                                AssetFileDescriptor fd = getAssets().openFd(name);
                                assetTask.execute(fd);
                            } catch (final IOException e) {
                                e.printStackTrace();
                                // The task never ran, so the pending state is cleared here.
                                // Removal is posted because the dialog is still being prepared.
                                currentTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio269640.this.removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {

                            // Read the track info from the remote file

                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            currentTask = streamTask;
                            streamTask.execute(trackItem.uri);
                        }
                    }
                } else {

                    // No more tasks to perform, cancel the progress dialog

                    if (handler != null) {
                        // Nothing to fetch. Removal is posted so it runs after the dialog has
                        // finished showing.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio269640.this.removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * This method is called after onCreateOptionsMenu when the options menu is displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Repeat mode
        {
            MenuItem menuItem = menu.findItem(R.id.repeat_mode);
            if (menuItem != null) {
                SubMenu subMenu = menuItem.getSubMenu();
                if (subMenu != null) {
                    RepeatMode mode = getRepeatMode();
                    // OFF is checked unless the mode is ONE_TRACK or ALL_TRACKS.
                    int selectedItemId = R.id.repeat_mode_off;
                    switch (mode) {
                        case ONE_TRACK: selectedItemId = R.id.repeat_mode_single; break;
                        case ALL_TRACKS: selectedItemId = R.id.repeat_mode_all; break;
                        default: break;
                    }
                    menuItem = subMenu.findItem(selectedItemId);
                    if (menuItem != null) {
                        menuItem.setChecked(true);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * This method is called back when a permission is requested using the requestPermissions API.
     */
    @Override
    public void onRequestPermissionsResult(final int requestId, final String[] permissions, final int[] grantResults) {
        int positionInList = -1;
        int ringtoneType = -1;
        boolean permissionGranted = false;
        // Request codes 1 to 3 are the menu groups passed to requestPermissions. The list position
        // comes from pendingItemIndex, which is not in the saved instance state. After recreation
        // it is -1, and setAsSound then reports that the item could not be found.
        switch (requestId) {
            case 1:

                // Ringtone writing permission request for the item at the specified position in the list

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                }
                positionInList = pendingItemIndex;
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                break;
            case 2:

                // Notification sound writing permission request for the item at the specified position in the list

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                }
                positionInList = pendingItemIndex;
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                break;
            case 3:

                // Alarm sound writing permission request for the item at the specified position in the list

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                }
                positionInList = pendingItemIndex;
                ringtoneType = RingtoneManager.TYPE_ALARM;
                break;
            default:

                // Not one of my activity requests - just pass the result to the superclass

                super.onRequestPermissionsResult(requestId, permissions, grantResults);
                // A request code that is not 1 to 3 still clears the pending request below.
                break;
        }

        // Handle desired action

        if (permissionGranted) {

            // Set the sound to the desired ringtone type and list position

            setAsSound(positionInList, ringtoneType);
        }
        // Cleared whether the permission was granted or denied.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Called after {@link #onStop} when the current activity is being re-displayed to the user (the
     * user has navigated back to it). It will be followed by {@link #onStart} and then
     * {@link #onResume}.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the playlist if necessary

        if (playlistExpandable) {

            // Receivers are unregistered in onStop, so manager results sent while the activity was
            // hidden were missed. An expanded playlist is expanded again, and a saved one is
            // reloaded.
            AdManager.refresh();
            PlaylistStatus status = Audio269640_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                // Refresh the playlist

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                // Reload the playlist

                startPlaylistLoad(MILLISECS_IN_1_DAY);
            }
        }
    }

    /**
     * This method is called after onStart() when the activity is being re-initialized from a previously
     * saved state, given bundle.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);

    }

    /**
     * Called when the activity comes in front of other activities and can then
     * interact with the user.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flags that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs between onStop and onDestroy when the activity is relaunched for a configuration
        // change. onPause clears the flag again, so it is true only during that window.
        retainingInstance = true;                   // Flag so playback doesn't stop, in case just rotating
        return (super.onRetainCustomNonConfigurationInstance());
    }

    // Instance state keys
    static final String LAST_STATUS_HTML = "LastBad7Html";
    /**
     * These keys are written in onSaveInstanceState and read in onCreate; both sides must use the
     * same constant.
     */
    static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String GETTING_TRACK_INFO_AUDIO_ITEM = "GettingTrackInfo";
    public static final String REFRESH_PROGRESS_PENDING = "StartProgressWhenActionReady";
    public static final String NEED_REFRESH = "NeedRefreshAction";
    public static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    public static final String TRACK_INFO_SHOUTCAST_TEXT = "TrackInfoShoutcast";
    public static final String TRACK_INFO_DESCRIPTION_TEXT = "TrackInfoDescription";
    public static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    public static final String TRACK_TITLE_TEXT = "StatusText";
    public static final String TRACK_INFO_TITLE_TEXT = "TrackInfoTitle";
    public static final String TRACK_INFO_ALBUM_TEXT = "TrackInfoAlbum";
    public static final String TRACK_INFO_ARTIST_TEXT = "TrackInfoArtist";
    public static final String TRACK_INFO_YEAR_TEXT = "TrackInfoYear";

    /**
     * Saves data in the instance state bundle.
     */
    @Override
    public void onSaveInstanceState(final Bundle instanceState) {
        // The superclass call saves the managed dialogs, which lets the progress and track info
        // dialogs reopen after recreation.
        super.onSaveInstanceState(instanceState);            // Required to save dialog state

        // Save current item being looked up, if any

        if (pendingTrackItem != null) {
            instanceState.putParcelable(GETTING_TRACK_INFO_AUDIO_ITEM, pendingTrackItem);
        }

        // Save last status html

        instanceState.putString(LAST_STATUS_HTML, lastStatusHtml);

        // Save whether we are currently showing track info

        instanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // Save the scroll position of the text view

        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is saved only while the info dialog is showing; otherwise onCreate
            // restores 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save the track info for redisplay if needed

        instanceState.putString(TRACK_INFO_TITLE_TEXT, trackInfoTitle);
        instanceState.putString(TRACK_INFO_ALBUM_TEXT, trackInfoAlbum);
        instanceState.putString(TRACK_INFO_ARTIST_TEXT, trackInfoArtist);
        instanceState.putString(TRACK_INFO_YEAR_TEXT, trackInfoYear);
        instanceState.putString(TRACK_INFO_SHOUTCAST_TEXT, trackInfoShoutcast);
        instanceState.putString(TRACK_INFO_DESCRIPTION_TEXT, trackInfoDescription);

        // Save the refresh operation state (started, pending) to handle config changes

        instanceState.putBoolean(REFRESH_PROGRESS_PENDING, refreshProgressPending);

        // Save the need refresh state

        instanceState.putBoolean(NEED_REFRESH, needRefresh);

        // Save the info needed to refresh the playlist

        instanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);

        // Save the status text

        instanceState.putString(TRACK_TITLE_TEXT, trackTitle);
    }

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms. It is computed in int arithmetic and fits well below
     * the int limit before widening to long.
     */
    private static final long MILLISECS_IN_1_DAY = 1000 * 60 * 60 * 24;

    /**
     * Called just before the activity becomes visible to the user. 
     * Followed by onResume() if the activity invoked by the method is to be displayed to the user, or
     * onStop() if it is being hidden.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Restore the player type

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if it's not already bound

        if (!serviceBound && !serviceBindRequested) {

            // Bind it now

            serviceBindRequested = true;
            // Binds to SoundboardService with PLAYER_TYPE 1, the same player type this activity
            // writes into the service elsewhere.
            Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers

        if (audioServiceReceiver == null) {

            // Register the broadcast receiver for AudioService

            IntentFilter audioServiceFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        // Each receiver is registered at most once per start. onStop unregisters it and sets it to
        // null, so the next onStart can register it again.
        if (setRingtoneReceiver == null) {

            // Register the broadcast receiver for SetRingtoneService

            IntentFilter setRingtoneFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {

            // Register receiver for playlist manager

            IntentFilter manageFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            manageFilter.addAction("com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            manageFilter.addAction("com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            manageFilter.addAction("com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            manageFilter.addAction("com.dranenix.voicesofmlbb.Audio269640.PlaylistManager.broadcast.ERROR");
            manageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, manageFilter);
            }
        }
    }

    /**
     * Called when the activity is no longer visible to the user.
     * This is followed by either onRestart() if the activity is being re-displayed to the user, or
     * onDestroy() if this activity is finishing.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save any playlist changes

        if (playlistExpandable) {
            // Skipped while a load is in progress, so the list in memory does not overwrite the
            // file being read.
            if (!Audio269640_PlaylistManager.isLoadingOrExpanding(this)) {

                // Save the current playlist if an attempt to load it is not already in progress

                savePlaylist();
            }
        }

        // Stop any background tasks

        if (cacheSyncTask != null) {
            // Cancelled with interruption; once cancelled, its onPostExecute change is skipped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister the audio service receiver

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister receiver for SetRingtoneService

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister receiver for playlist manager

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear view references

        trackTitleView = null;
        // Cleared so a restarted activity looks these views up again.
        seekBar = null;

        // Remove the progress item from the options menu

        stopRefreshAnimation();
    }

    /**
     * Invoked when the toolbar swatch is ready.
     * @param toolbarColor color to use for the toolbar, or -1 if none.
     * @param statusBarColor status bar color to use, or -1 if none.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int statusBarColor) {
        // -1 means no toolbar color, and the previous swatch is kept.
        if (toolbarColor != -1) {
            this.toolbarSwatch = toolbarColor;
        }
    }

    /**
     * This method is called when the current activity is about to be put in the
     * background. Stops the audio service if it is playing, unless the activity is
     * being recreated for a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {

        // Same stop rule as onDestroy: playback ends when the user moves away, unless a
        // configuration change is in progress.
        if (audioService != null &&
            !retainingInstance &&
            audioService.isPlaying()) {

            // Send a "stop playing" message to the service

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Sets the content view using the layout resource id for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
