/*
 * Presents a list of audio tracks, plays them through a bound playback service, and lets the user
 * set a track as ringtone, notification or alarm sound, share it, download or cache it, and view
 * its track info. onCreate builds the playlist straight from resource arrays, or asks a
 * playlist-manager service to load or expand it; that service answers with local broadcasts that
 * replace the playlist field and redraw the list. onStart binds the playback service and registers
 * the receivers, and onStop saves the playlist, unbinds and unregisters them. The playlist,
 * audioService and cacheService fields are shared by the list adapter, the receivers, the menus
 * and the background cache sync. Setting a sound runs as a chain: the system write-settings screen
 * first if needed, then the storage permission, with the pending type and row carried across those
 * callbacks in two fields.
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
import android.text.format.DateUtils;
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
 * Implements the row-click and context-menu listener interfaces so the PlaylistAdapter built in
 * refreshPlaylistView reports taps and long-presses back to this activity, which turns them into
 * play requests or menu actions.
 */
public class Audio269605 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means the theme color has not been read yet; onCreate fills it from ThemeHelper, and the
     * share actions use it to get a theme name when no track text is available.
     */
    int themeColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Text shown in the track-info dialog. showTrackInfo or the tag lookup callback fills these,
     * onPrepareDialog reads them, and they are written to and restored from the saved-instance
     * bundle so the dialog survives recreation. A null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The running metadata lookup, kept so that cancelling the busy dialog or destroying the
     * activity can cancel it; cleared to null once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_BUSY) because
     * onPrepareDialog reads it to decide what lookup to start; it is also saved in the bundle and
     * restored in onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while the track-info dialog is on screen; the dialog's OK button and cancel listener
     * set it back to false, and onCreate uses it to pick the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's URI by isNewHtml; stream info is fetched only when they
     * differ. Volatile because lookup callbacks may touch the activity from another thread; saved
     * and restored across recreation.
     */
    volatile String lastHtml;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The playlist this screen shows. It can be swapped for the service's instance when both
     * describe the same list, or for the manager's freshly loaded or expanded one, so other code
     * should re-read the field rather than keep a copy.
     */
    private Playlist playlist;
    /**
     * The three local receivers are null while unregistered. onStart creates and registers each
     * only when null, and onStop unregisters and nulls them, so a second onStart without an onStop
     * cannot register twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    private PlaylistHolder pendingTask;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference so it does not
     * outlive the visible screen.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Pending sound request: the type (1 ringtone, 2 notification, 3 alarm) and the row index,
     * both -1 when nothing is pending. They carry the user's choice across the confirm dialogs,
     * the write-settings screen and the permission result, where only the type travels as the
     * request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType each time the activity becomes
     * visible.
     */
    private PlayerType repeatMode = PlayerType.STREAM;
    /**
     * A single toast reused by setRepeatMode, so tapping the repeat control several times replaces
     * the text instead of queuing separate toasts.
     */
    private Toast toast = null;
    private int sentinelA = -536870913;
    private int toolbarColor;

    private static boolean firstStart = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int sentinelB = -536870913;

    /**
     * Set as soon as bindService has been called, so onStart does not bind again while the
     * connection is still pending; onStop resets it after unbinding.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Last error text shown in the track title view; kept so onSaveInstanceState can store it and
     * onCreate can show it again.
     */
    private String statusText;
    private boolean cacheBound;
    /**
     * Set by cacheServiceConnection. Several context-menu actions call it directly when it is
     * non-null and otherwise fall back to starting the cache service with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Flags gating the context-menu entries and the share toolbar action. The ringtone entry
     * additionally requires telephony, checked in onCreateItemContextMenu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    /**
     * Flipped by each blinker tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from lookup callbacks run their dialog and field work there.
     */
    private final Handler handler = new Handler();
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startProgressWhenReady records that
     * an animation was requested before the item existed, so it can start once the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction decides whether the options menu keeps the refresh item;
     * playlistExpandable says the playlist comes from the manager rather than directly from
     * resource arrays. Both are saved in the bundle.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * seekBar and currentTimeView are looked up lazily when a position update arrives, and onStop
     * drops seekBar so the next update looks it up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, which happens
     * during a configuration change; onUserLeaveHint and onDestroy check it so playback is not
     * stopped just because the activity is being recreated.
     */
    private boolean retainingInstance;
    private TextView trackTitleView;
    /**
     * Display rotation captured in onCreate; onPause compares against it to tell a rotation from
     * really leaving the screen.
     */
    private int rotationAtStart = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, -1 when none. It is
     * consumed once, either on service connection or in refreshPlaylistView, and reset to -1
     * there.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;

    /**
     * Receives the playback service once bound. It reconciles the activity's playlist with
     * whatever the service already holds, then runs any auto-play the launching intent asked for.
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a reference to the service; later code still checks audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Attach the activity's playlist to the service if the service has none;
            // if the service already holds the same playlist, use the service's copy.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service playlist that is null or has zero tracks counts as none, and in that
                // case the activity's playlist is attached; a different non-empty service playlist
                // is left untouched.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Adopting the service's instance keeps this screen and the service on one
                        // object, so the current index and play state the adapter shows come from
                        // the service.
                        playlist = currentPlaylist;
                        // Every play path in this class sets playerType to 1 and turns auto-play
                        // off before starting the service.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // A specific track from the intent takes precedence over auto-playing the first
                // track; both flags are cleared so a reconnect later does not start playback
                // again. This only runs when the playlist already exists; otherwise
                // refreshPlaylistView handles the pending auto-play once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    // toggles the current time display on and off
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // A tick shows the view when the flag is true and hides it otherwise, then flips
                // the flag, so consecutive ticks alternate visible and invisible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only when the service is bound and holds the same playlist as this screen. The audio
     * receiver and the prev/next buttons use it so another screen's playback does not drive this
     * list.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Below Android M, writing system settings is granted at install, so the answer is true; from
     * M on the user must grant it, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeAllowed = Settings.System.canWrite(this);
        }

        return writeAllowed;
    }

    /**
     * Called on return from the system write-settings screen. The result code is ignored and the
     * permission is checked again directly; if now granted, the saved type and row go on to the
     * storage step, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestType, int resultCode, Intent data) {
        if (requestType == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must be set; a request cleared in the meantime does not
                // resume.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionThenSet(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestType, resultCode, data);
    }

    /**
     * Registered in onStart for the set-ringtone service's success and error actions and
     * unregistered in onStop.
     */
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
     * Handles the playlist manager's answers to the load, expand and save requests sent by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist currentPlaylist;

            if ("com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service is pointed at the new
                // list only if it had no playlist or was already on this same list, so playback of
                // another list is not taken over.
                boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The current repeat and shuffle modes are read before the swap and copied onto
                // the loaded playlist, so the user's modes carry over instead of whatever the file
                // held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands back the result through its static current-playlist holder
                // rather than in the broadcast.
                currentPlaylist = Audio269605_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    // A loaded playlist is saved again here; the expanded path skips this because
                    // the expand request already asks the manager to save after expanding.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded from the saved file, so the playlist is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                currentPlaylist = Audio269605_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The refresh animation stops after an expansion whether or not a playlist came
                // back.
                stopRefreshAnimation();
            } else if ("com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING leads to any action, stopping
                    // the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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
     * Walks the playlist in the background and brings the cache service's per-track records in
     * line with the files on disk and the service's current play state. doInBackground returns a
     * Boolean saying whether any record changed, and onPostExecute redraws the list when it did.
     * The activity field must be set before execute because the task has no constructor that sets
     * it.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio269605 activity;

        @Override
        protected void onPostExecute(Object result) {
            // The result is the boxed boolean from doInBackground, unboxed in the condition below.
            Boolean changes = (Boolean) result;

            if (!isCancelled() && changes) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changes = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // The cache and auto-download preferences are read once per run, not per track.
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean queueDownloads = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // playing is true when the service holds this playlist. When it does not,
                    // AudioItem.empty() stands in so isSameAs always gets a non-null argument.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int maxCount = activity.playlist.size();

                    // The loop checks cancellation on every track, so onStop's cancel ends the
                    // walk early.
                    for (int i = 0; i < maxCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filenameOrUrl = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            boolean updateCacheStatus = false;

                            // Only tracks the cache service already knows are reconciled; unknown
                            // tracks skip straight to the play-state step.
                            if (activity.cacheService.isInCache(filenameOrUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filenameOrUrl);
                                boolean keepDownloaded = false;
                                File f;

                                // A downloaded file is kept only if caching is enabled and the
                                // file still exists at its local path. For example, with caching
                                // turned off keepCached is false, so the track is marked not
                                // downloaded and counted as a change.
                                if (cacheItem.downloaded) {
                                    if (keepCached) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String downloadPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                                            f = new File(downloadPath);

                                            if (f.exists()) {
                                                keepDownloaded = true;
                                            }
                                        }
                                    }
                                    if (!keepDownloaded) {
                                        activity.cacheService.markDownloaded(filenameOrUrl, false);
                                        updateCacheStatus = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String downloadPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                                            f = new File(downloadPath);

                                            if (f.exists()) {
                                                keepDownloaded = true;
                                            }
                                        }
                                    }
                                    if (keepDownloaded) {
                                        // keep the downloaded file
                                        activity.cacheService.markDownloaded(filenameOrUrl, true);
                                    } else {
                                        activity.cacheService.setCacheStatus(filenameOrUrl, CacheItem.CacheState.NONE);
                                    }
                                    updateCacheStatus = true;
                                }

                                // Queued remote tracks that are not live streams start downloading
                                // when auto-download is on; a track still marked PLAYING or
                                // STREAMING that is no longer the current track of this playlist
                                // is set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                // if the track was playing but is no longer, switch its state from playing/streaming to stopped
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isCurrentTrack)) {
                                    activity.cacheService.setCacheStatus(filenameOrUrl, CacheItem.CacheState.STOPPED);
                                    updateCacheStatus = true;
                                }
                            }

                            // toggle playing and paused states for the current track in the playlist
                            if (playing) {
                                if (isCurrentTrack) {
                                    // The current track is marked STREAMING or PLAYING depending
                                    // on how the service plays it, or PAUSED; a stopped service
                                    // leaves its state unchanged.
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setCacheStatus(filenameOrUrl, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setCacheStatus(filenameOrUrl, CacheItem.CacheState.PLAYING);
                                        }
                                        updateCacheStatus = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setCacheStatus(filenameOrUrl, CacheItem.CacheState.PAUSED);
                                        updateCacheStatus = true;
                                    }
                                }
                            }

                            // Any single update makes the whole run report a change, which
                            // triggers one redraw of the list.
                            if (updateCacheStatus) {
                                changes = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service there is no play state to mirror, so only the
                    // downloaded-file checks run.
                    int maxCount = activity.playlist.size();

                    for (int i = 0; i < maxCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filenameOrUrl = item.uri;

                            if (activity.cacheService.isInCache(filenameOrUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filenameOrUrl);
                                boolean keepDownloaded = false;
                                File f;

                                if (cacheItem.downloaded) {
                                    if (keepCached) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String downloadPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                                            f = new File(downloadPath);

                                            if (f.exists()) {
                                                keepDownloaded = true;
                                            }
                                        }
                                    }

                                    // A file that is still valid needs no update, so the loop
                                    // moves on to the next track.
                                    if (keepDownloaded) {
                                        continue;
                                    }
                                    activity.cacheService.markDownloaded(filenameOrUrl, false);
                                    changes = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String downloadPath = activity.cacheService.getLocalPath(cacheItem.fileName);
                                            f = new File(downloadPath);

                                            if (f.exists()) {
                                                keepDownloaded = true;
                                            }
                                        }
                                    }

                                    if (keepDownloaded) {
                                        // keep the downloaded file
                                        activity.cacheService.markDownloaded(filenameOrUrl, true);
                                    } else {
                                        activity.cacheService.setCacheStatus(filenameOrUrl, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }

            // Returned boxed as the task's Object result.
            return changes;
        }
    }

    /**
     * On connect, points the cache service at the shared cache file and then calls mergeAndDelete
     * with this playlist's cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete(PLAYLIST_AUDIO_CACHE_ID);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache-related pending task is dropped along with the connection.
            pendingTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Reacts to the playback service's local broadcasts about state, position and errors, updating
     * the list, seek bar and status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback does not move this seek bar or redraw this list.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                int playMode = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // A state change redraws every row so each shows its new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // Looked up lazily because onStop drops the reference; the first update after a
                // restart finds the view again.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is reset from the service's duration on every update, so a
                        // track change rescales the bar before the new position is applied.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        // The label shows the same position value that was just given to the seek
                        // bar.
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (msg != null) {
                    // showStatus also stores the text, so the error survives recreation.
                    showStatus(msg);
                }
            }
        }
    }

    /**
     * Polls the service's position and updates the seek bar and time label, rescheduling itself
     * every 1000 ms while playback continues. It does nothing until seekBar has been found.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the bar is still set to that value and the
                // label reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) Audio269605.this.findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) Audio269605.this.findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                       currentTimeView.setText("0:00");
                    }
                }

                // The chain ends as soon as playback is not running; something must post the
                // runnable again to restart it.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the "listening to" share text for a track. With a title, any of artist, album and
     * year are added in parentheses, comma-separated and skipping empty ones, and a remote track's
     * URI follows after a space; for example title "Song", artist "A", no album, year "2001" gives
     * "Song (A, 2001)". Without a title the URI alone is used. The label is inserted into the
     * listening_to string resource.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";

        if (item != null) {
            trackLabel = item.title;
            if (trackLabel != null && trackLabel.length() > 0) {
                boolean hasArtist;
                String a;
                String b;
                String c;

                a = item.artist;
                b = item.album;
                c = item.year;

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty.
                hasArtist = ((a != null && a.length() > 0) || (b != null && b.length() > 0) || (c != null && c.length() > 0));

                if (hasArtist) {
                    trackLabel = trackLabel + " (";

                    if (a != null && a.length() > 0) {
                        trackLabel += a;
                        if (b != null && b.length() > 0) {
                            trackLabel += ", " + b;
                            if (c != null && c.length() > 0) {
                                trackLabel += ", " + c;
                            }
                        } else if (c != null && c.length() > 0) {
                            trackLabel += ", " + c;
                        }
                    } else if (b != null && b.length() > 0) {
                        trackLabel += b;
                        if (c != null && c.length() > 0) {
                            trackLabel += ", " + c;
                        }
                    } else if (c != null && c.length() > 0) {
                        trackLabel += c;
                    }

                    trackLabel = trackLabel + ")";
                }

                // Remote tracks get their address appended so a recipient can reach the stream or
                // file.
                if (item.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            } else {
                trackLabel = "";
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Second step of setting a sound. The type and row are stored first, because the permission
     * answer comes back later in onRequestPermissionsResult with only the type as its request
     * code. With the permission already granted the sound is set at once and the pending values
     * are cleared.
     */
    private void requestStoragePermissionThenSet(int type, int trackIndex) {
        // save parameter extras
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        // explain permission requirement to the user
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the user first sees a confirm
            // dialog, and OK makes the actual permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type (1, 2 or 3), which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio269605.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, and any other button, drop the pending request,
                                        // as does dismissing the dialog through the cancel
                                        // listener below.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The stored type maps to the RingtoneManager constant; a type outside 1 to 3 sets
            // nothing, but the pending values are still cleared.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the permission types sent by requestStoragePermissionThenSet; the
     * row comes from pendingPermissionTrack, since only the type travels in the code. A cancelled
     * request has empty result arrays and sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes passed on to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age in
     * milliseconds; onCreate passes one day (86,400,000 ms) or 0. The manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent altIntent = new Intent("com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.action.LOAD", null, this,
                Audio269605_PlaylistManager.class);

        altIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        altIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(altIntent);
    }

    /**
     * Shows the track-info dialog for a live stream from its stream-info result, or with only the
     * item's own title and description. The task and pending item are cleared first so the saved
     * state no longer names a running lookup, and the dialog work is posted to the handler so it
     * runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_BUSY);

                    if (result != null && result != DownloadResult.empty()) {
                        String nl = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            // The stream's current song goes under the item title after a blank
                            // line, for example "Radio" and "Song" give "Radio", two separators,
                            // then "Song".
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online, otherwise offline, followed by lines
                        // of listener counts and bitrate from the result.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams supply no artist, album or year tags, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the playlist and the shared
     * preferences that getRepeatMode reads first. commit writes synchronously, so a read right
     * after sees the new mode. A null or empty text shows no toast, which is how the options menu
     * calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeText) {
        // set the repeat mode on the service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // set the repeat mode on the playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // save the repeat mode to shared prefs
        SharedPreferences sp = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        // show a toast message if a repeat mode text is specified
        if (repeatModeText != null && repeatModeText.length() > 0) {
            if (repeatModeText != null && repeatModeText.length() > 0) {
                // Created once and reused, so repeated changes replace the shown text.
                if (toast == null) {
                    toast = Toast.makeText(Audio269605.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(repeatModeText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Makes the row at index current, then hands the playlist to the service and starts a play
     * intent carrying TRACK_INDEX. The item is fetched through the adapter, so nothing is sent
     * until refreshPlaylistView has set one, and nothing is sent without a service. recyclerView
     * must already be set, which onCreate does.
     */
    private void playTrack(int index) {
        // set the current item in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // get the playlist item
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, Audio269605.this, audioService.getClass());
            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropped so the next status message looks the title view up again.
            trackTitleView = null;

            // If the service is not yet bound, the same play intent is used to bind, and the
            // connection callback then reconciles the playlist.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position means the adapter had no valid row, so nothing plays.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        // Row taps are logged as a Soundboard play event.
        Analytics.logEvent("Soundboard", "Play", "Audio269605");
    }

    /**
     * Checks in order external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for ringtones, showing a toast and stopping at the first failure. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int type) {
        boolean validExternalStorage = isExternalStorageMounted();

        if (!validExternalStorage) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            boolean validIndex = playlist.isValidIndex(trackIndex);

            if (validIndex) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Devices without a phone radio cannot use a ringtone, so only that type is
                // refused here; notification and alarm sounds still go through.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                ringtoneIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                ringtoneIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeName(int type) {
        int s = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                s = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                s = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                s = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(s);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or a removed card reports not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Builds a row's long-press menu. Each entry carries the row position as its item id and the
     * action as its group id, which onContextItemSelected reads back. Nothing is added for an
     * invalid row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs telephony too, matching the refusal in setAsSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(
                    ContextMenuId.RINGTONE,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(
                    ContextMenuId.NOTIFICATION_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(
                    ContextMenuId.ALARM_SOUND,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(
                    ContextMenuId.SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu, and the group id carries
        // the action. -1 means the item did not come from that menu.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action set in onCreateItemContextMenu.
        switch (item.getGroupId()) {
            case ContextMenuId.RINGTONE:
                if (ringtoneAllowed) {
                    // If system settings can already be written, the chain skips to the
                    // storage-permission step; otherwise the write-settings screen comes first and
                    // onActivityResult resumes from there.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_TYPE_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_TYPE_RINGTONE, position);
                    }
                }
                break;

            case ContextMenuId.NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_TYPE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_TYPE_NOTIFICATION, position);
                    }
                }
                break;

            case ContextMenuId.ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_TYPE_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_TYPE_ALARM, position);
                    }
                }
                break;

            case ContextMenuId.SHARE:
                if (shareAllowed) {
                    // message stays null when the playlist or item is missing, so no share intent
                    // is sent after the error toast.
                    String message = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            message = buildTrackLabel(audioItem);
                            // An empty label falls back to a "listening to" line built from the
                            // theme name.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ThemeHelper.getThemeName(Audio269605.this, themeColor));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (message != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(sendIntent);
                    }
                }
                break;

            // Only the item is stored and the busy dialog shown; onPrepareDialog for DIALOG_BUSY
            // starts the actual lookup.
            case ContextMenuId.TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_BUSY);
                    }
                }
                break;

            // Downloads a remote, non-live track and plays it when done. The play request is
            // wrapped in a PendingIntent handed to the cache service, and it carries a second
            // PendingIntent for the manager's load request. Each gets a fresh IdGenerator request
            // code because PendingIntents that differ only in extras are otherwise treated as the
            // same one and would reuse old extras.
            case ContextMenuId.DOWNLOAD_AUDIO:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isRemote() && !item2.type.isLiveStream()) {
                        int id = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, Audio269605.this, AudioService.class);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269605_PlaylistManager.getPreferencesName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        }

                        Intent altIntent = Audio269605_PlaylistManager.createLoadIntent(Audio269605.this, PLAYLIST_FILENAME);
                        PendingIntent altPendingIntent = PendingIntent.getService(Audio269605.this, IdGenerator.nextId(), altIntent, 0);

                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", altPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(Audio269605.this, id, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a download intent that carries the same
                            // auto-play request.
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio269605");
                        } else {
                            Toast.makeText(Audio269605.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same download path without auto-play.
            case ContextMenuId.DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(position);
                    if (item3 != null && item3.isRemote() && !item3.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item3.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item3.uri);
                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Needs the bound cache service; unlike the download actions there is no intent
            // fallback.
            case ContextMenuId.REMOVE_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem item4 = playlist.getItem(position);
                    if (item4 != null) {
                        cacheService.cancelDownload(item4.uri);
                    }
                }
                break;

            // Both play ids start the row the same way a tap does.
            case ContextMenuId.PLAY_TRACK:
            case ContextMenuId.PLAY_ALT_TRACK:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269605");
                break;

            // Pause and stop apply only when the row is the current track of the playlist the
            // service holds, so a stale menu cannot pause another track.
            case ContextMenuId.PAUSE_TRACK:
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (currentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case ContextMenuId.STOP_TRACK:
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (currentPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Resets a track's saved position. For the current track of the playing list it also
            // seeks the service to 0; for any other row only the cache service's stored progress
            // is reset, which needs a bound cache service.
            case ContextMenuId.CLEAR_BOOKMARK:
                if (audioService != null && playlist != null) {
                    boolean success = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(position), 0);
                        }
                        success = true;
                    } else if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getUri(position), 0);
                        success = true;
                    }
                    if (success) {
                        // refresh the adapter so that each item's cache state is shown again
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the cached file, directly when the cache service is bound, otherwise through
            // a delete intent.
            case ContextMenuId.DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item5 = playlist.getItem(position);
                    if (item5 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item5.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item5.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed.
        return true;
    }

    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * The saved preference wins; loadSavedRepeatMode returns null only when no preferences object
     * is available, and then the playlist, the service and finally OFF are tried in that order.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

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
     * A missing entry defaults to OFF's name, so first use yields OFF. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);

        if (sp != null) {
            String s = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }

        return repeatMode;
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. An empty
     * playlist with this screen's id, modes and class name is published through the manager's
     * static holder, then the EXPAND request passes the four array resource ids and asks for a
     * save afterwards. The manager answers with PLAYLIST_EXPANDED or ERROR, and the receiver stops
     * the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent altIntent = new Intent("com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269605_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = PLAYLIST_AUDIO_ID;
        pe.source = Playlist.PlaylistSource.MANUAL;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.className = getClass().getName();

        Audio269605_PlaylistManager.setCurrentPlaylist(pe.build());

        altIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269605_track_files);
        altIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269605_track_titles);
        altIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269605_track_descriptions);
        altIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269605_track_types);
        altIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        altIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(altIntent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter on first use and otherwise just swapping
     * its playlist, then restores the saved scroll position. It also runs a pending auto-play once
     * both the playlist and the service exist; if either is missing, the request stays pending for
     * the service connection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    (PlaylistAdapter.ItemClickListener) this,
                    (PlaylistAdapter.ContextMenuListener) this,
                    playlist,
                    R.layout.audio_list_row_audio269605));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so it never interrupts playback of this list. For example, with the
                // service paused on this same list, nothing starts but autoPlayTrack is still
                // cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play pending there is nothing else to do.
                return;
            }
            autoPlayFirst = false;
        }
    }

    // hands the loaded playlist to the service, keeping the service's current track where possible
    private void attachPlaylistToService(Playlist newPlaylist) {
        // At the call sites the playlist field already holds newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // The service is on another list, so the new one is not attached and that
                    // playback continues.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service is actually playing; otherwise the item is searched for in the new
                    // list, by item first and then by URI. For example, a service at index 3 whose
                    // current item now sits at index 5 in the new list resolves to 5.
                    int index = servicePlaylist.getCurrentIndex();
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
                    // An index that cannot be resolved (-1) leaves the new list's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so the rows show the right
                // play or pause marker.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Publishes the playlist through the manager's static holder, then asks the manager to write
     * it to the playlist file; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent altIntent = new Intent("com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.action.SAVE", null, this,
                Audio269605_PlaylistManager.class);

        altIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio269605_PlaylistManager.setCurrentPlaylist(playlist);
        startService(altIntent);
    }

    private void restoreListScroll() {
        // Uses this activity's own preferences; with nothing saved, position 0 shows the top of
        // the list.
        SharedPreferences pref = getPreferences(0);

        if (pref != null) {
            int position = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // false.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void saveListScroll() {
        // Save the position to a SharedPreferences
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, becomes 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences pref = getPreferences(0);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    private boolean isNewHtml(String html) {
        // A null URI is never new; otherwise any value differing from lastHtml counts as new.
        boolean newHtml = html != null && !html.equals(lastHtml);
        return newHtml;
    }

    /**
     * If the refresh item exists its action view is expanded now; otherwise the request is
     * remembered and onCreateOptionsMenu starts it once the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the text for the saved state and shows it in the track title view, looked up lazily
     * since playTrack and onStop drop the reference.
     */
    private void showStatus(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before the receivers are registered in onStart, which uses it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269605_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // Local flag that is also set when a lookup was pending; it lets the load below tell a
        // fresh start from a recreation with track info in progress.
        boolean showingTrackInfo;

        if (savedInstanceState != null) {
            // The saved bundle restores the dialog flag, the lookup item, the track-info fields,
            // the status text and the menu flags.
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString(BUNDLE_LAST_HTML);

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            // restore our track information
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // The restored error message is shown again immediately.
            if (statusText != null) {
                showStatus(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_ACTION);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_IS_EXPANDABLE);
        } else {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves auto-play off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is idle, this activity decides how to get its playlist; if the manager is
        // already loading or expanding, its broadcast will deliver the playlist.
        if (!Audio269605_PlaylistManager.isLoadingOrExpanding(Audio269605.this)) {
            playlistExpandable = Playlist.isExpandable(Audio269605.this,
                    R.array.Audio269605_track_types,
                    R.array.Audio269605_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start, with both flags false, loads with a one-day maximum age; a
                // recreation during track info passes 0.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
            } else {

                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = PLAYLIST_AUDIO_ID;

                Playlist.PlaylistExpander tracks = pe.addTracks(
                        Audio269605.this,
                        R.array.Audio269605_track_files,
                        R.array.Audio269605_track_titles,
                        R.array.Audio269605_track_descriptions,
                        R.array.Audio269605_track_types);

                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags here; a recreation already restored them
            // from the bundle.
            if (savedInstanceState == null) {
                // the refresh action is needed when the playlist is expandable
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio269605.this,
                        R.array.Audio269605_track_types,
                        R.array.Audio269605_track_files);
            }
            // A running expansion shows the refresh animation until its broadcast stops it.
            if (Audio269605_PlaylistManager.isExpanding(Audio269605.this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored so onPause can tell whether the screen was rotated since creation.
            rotationAtStart = display.getRotation();
        }
    }

    /**
     * When the user leaves for another app, playback is stopped, although the local is named
     * pausing, unless the activity is only being recreated.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!retainingInstance) {
                boolean pausing = audioService.isPlaying();
                if (pausing) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio269605.this, audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on every start so a preference change made elsewhere is picked up.
        repeatMode = PodcastPreferences.getPlayerType(this);

        // Binds the soundboard service with a START request and player type 1; bindRequested keeps
        // a second onStart from binding again before the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, Audio269605.this, SoundboardService.class);
            startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(startIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269605.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * On return to this screen an expandable playlist is synced with the manager's last status:
     * after EXPANDED it is expanded again, after SAVED it is reloaded with a one-day maximum age,
     * and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio269605_PlaylistManager.readStatus(Audio269605.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks a configuration change so onUserLeaveHint and onDestroy do not stop playback;
        // onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lookup item is written only when one is pending, so onCreate reads null otherwise.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(BUNDLE_LAST_HTML, lastHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value stays unsaved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_START_PROGRESS_ACTION, startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_IS_EXPANDABLE, playlistExpandable);

        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no swatch color was found, so the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * Undoes onStart. The playlist is saved unless the manager is already saving or expanding, the
     * sync task is cancelled, the service is unbound and both binding flags reset so the next
     * onStart binds again, and all three receivers are unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio269605_PlaylistManager.isSavingOrExpanding(Audio269605.this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped and looked up again when next needed.
        if (trackTitleView != null) {
            trackTitleView = null;
        }

        if (seekBar != null) {
            seekBar = null;
        }

        // Also clears any deferred animation request.
        stopRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269605_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls. Prev and next go through the service only when it plays this
     * playlist; otherwise they just move this playlist's own current index and redraw the rows.
     * The repeat control cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist.
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269605");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // For example, with ONE_TRACK saved, a tap switches to ALL_TRACKS and toasts the
            // "repeating all songs" text.
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            switch (currentRepeatMode) {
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
     * Managed dialogs: each id is built once here and cached until removeDialog, while
     * onPrepareDialog runs on every showDialog. The track-info view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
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

            case DIALOG_BUSY: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the busy dialog cancels the running lookup and removes the
                        // dialog so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_BUSY);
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

    /**
     * The share item is shown as an always-visible action only when showShareAction is set,
     * otherwise removed; the refresh item is kept only when needRefreshAction is set, and a
     * deferred refresh animation starts now that the item exists.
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
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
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
     * Stops playback when the activity is destroyed for good, not when it is recreated for a
     * configuration change, and cancels any running lookup before dropping the service reference.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Each case sets handled; unhandled items, including repeat choices when there is no
        // playlist, fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt so restoreListScroll can
                // return to it.
                saveListScroll();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269605");
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String message = "";
                // An active service supplies the now-playing text, unless it equals the no_track
                // placeholder, plus the remote track's URI; without an active service the
                // playlist's current item label is used.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildTrackLabel(playlist.getCurrentItem());
                }

                // An empty message falls back to a "listening to" line built from the theme name,
                // so the share intent always carries text.
                String text = message.length() == 0
                        ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor)) : message;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // The superclass is asked only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // stop playback when leaving, unless the screen is only being rotated
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Same rotation as at creation means the user is leaving rather than rotating; for
                // example, created at rotation 0 and now at 1, playback continues.
                if (rotationAtStart == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        // The scroll position is saved on every pause, and the retain flag is cleared so it covers
        // only the configuration change in progress.
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * Fills the track-info dialog, or starts the lookup behind the busy dialog. For track info,
     * each section's heading, rule and text are shown only when its field is non-empty and set
     * GONE otherwise, so missing tags take no space.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because before layout the view has no content
                            // height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_BUSY) {
            // Starts the lookup for the pending item. A live stream fetches stream info when its
            // URI differs from lastHtml, otherwise shows what the item has. An asset has its tags
            // read from the packaged file, and anything else from its URI.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        Downloader.DownloadListener shoutcastListener = new Audio269605TrackDownloadListener(this, audioItem);
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, DownloadResult.empty());
                    return;
                }

                this.pendingTrackInfoItem = audioItem;
                // The callback posts its field updates and dialog calls to the handler so they run
                // on the main thread, whatever thread delivers the result.
                TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null TrackInfo (tags unreadable) leaves the tags empty.
                        final String title = info != null ? info.title : null;
                        final String artist = info != null ? info.artist : "";
                        final String album = info != null ? info.album : "";
                        final String year = info != null ? info.year : "";
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_BUSY);
                                    // An empty tag title falls back to the item's own title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist.folder;
                        // For example, folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null
                        // or empty folder uses "a.mp3" alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        // openFd failing with IOException still shows the dialog, with the item's
                        // own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, DownloadResult.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                StreamTrackInfoTask urlTask = new StreamTrackInfoTask(trackInfoListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }

            // With no pending item there is nothing to fetch, so the busy dialog is removed in a
            // posted runnable, after the current showDialog call has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_BUSY);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the current mode, with off as the default
        // for any other value.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * First step of setting a sound when system settings cannot be written. The type and row are
     * stored, then OK opens the system write-settings screen for this app's package with request
     * code REQUEST_WRITE_SETTINGS, and onActivityResult continues the chain.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by the button value; Back
     * or a tap outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Group ids for context-menu actions; the row position travels separately as the menu item's
     * id.
     */
    private class ContextMenuId {
        public static final int RINGTONE = 1;
        public static final int NOTIFICATION_SOUND = 2;
        public static final int ALARM_SOUND = 3;
        public static final int SHARE = 4;
        public static final int TRACK_INFO = 6;
        public static final int DOWNLOAD_AUDIO = 11;
        public static final int DOWNLOAD_TRACK = 12;
        public static final int REMOVE_DOWNLOAD = 13;
        public static final int PLAY_TRACK = 14;
        public static final int PLAY_ALT_TRACK = 15;
        public static final int PAUSE_TRACK = 16;
        public static final int STOP_TRACK = 17;
        public static final int CLEAR_BOOKMARK = 18;
        public static final int DELETE_DOWNLOAD = 19;
    }

    /**
     * Kept apart from the permission request codes 1 to 3 so the two callbacks do not collide.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids of the two managed dialogs created in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_BUSY = 3;
    /**
     * These values serve as runtime-permission request codes and as the switch cases in
     * requestStoragePermissionThenSet and onRequestPermissionsResult.
     */
    private static final int PERMISSION_TYPE_RINGTONE = 1;
    private static final int PERMISSION_TYPE_NOTIFICATION = 2;
    private static final int PERMISSION_TYPE_ALARM = 3;

    /**
     * The per-playlist cache file merged on cache connection, and the playlist file the manager
     * loads and saves.
     */
    private static final String PLAYLIST_AUDIO_CACHE_ID = "Audio269605_cache.dat";
    private static final String PLAYLIST_FILENAME = "Audio269605_playlist.json";
    private static final String BUNDLE_LAST_HTML = "LastBad7Html";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; changing one loses
     * that value on the next restore.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_ACTION = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Id given to every playlist built here, both the direct build and the empty playlist sent for
     * expansion.
     */
    private static final String PLAYLIST_AUDIO_ID = "Audio269605/playlist_33";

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
