/*
 * Runs a soundboard screen that lists a playlist of audio tracks and plays them through a bound
 * audio service. It also offers per-track actions: setting a ringtone, notification or alarm
 * sound, sharing, downloading, deleting and showing track details. The playlist is either built
 * directly from resource arrays in onCreate or loaded, expanded and saved by a playlist manager
 * service, which reports back by local broadcast to PlaylistManagerReceiver. Once the audio
 * service binds, the activity and the service are handed the same Playlist instance where the
 * service holds no list or the same list. Playback, position and error broadcasts then return
 * through AudioServiceReceiver to redraw the list, seek bar and title. Receivers and the binding
 * are set up in onStart and released in onStop, and fields saved in onSaveInstanceState let
 * track-info lookups, the refresh spinner and the status text survive recreation.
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

public class Audio461399 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Request codes; the first three are also the ringtone context menu groups.
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen started from
     * requestWriteSettingsPermission; onActivityResult matches on it to resume a pending ringtone
     * request.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog; they are separate from request codes and menu groups even where the numbers
     * coincide.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Group ids that onCreateItemContextMenu gives to the ringtone, notification, alarm and share
     * entries; onContextItemSelected switches on them.
     */
    private static final int MENU_GROUP_1 = 1;
    private static final int MENU_GROUP_2 = 2;
    private static final int MENU_GROUP_3 = 3;
    private static final int MENU_GROUP_4 = 4;

    /**
     * The same file name goes to the playlist manager for loading, saving, expanding and the load
     * intent built for download-and-play, so all of them work on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio461399_playlist.json";

    /**
     * Listens to the audio service's local broadcasts, registered in onStart and unregistered in
     * onStop. NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are also in its filter but match none of
     * the branches.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Broadcasts about a list other than the one this screen shows are dropped, so another
            // screen's playback cannot move this seek bar or overwrite this title.
            if (!isPlaylistCurrent()) {
                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(intentAction)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                // A state change can alter any row's play indicator, so the whole list is redrawn
                // rather than one row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // onStop clears progressBar, so the seek bar is looked up again on the first
                // position broadcast after the activity returns.
                if (progressBar == null) {
                    progressBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is refreshed on every position update so that a track change
                        // resets the bar's scale; without a bound service the previous maximum
                        // stays.
                        progressBar.setMax(audioService.getDuration());
                    }
                    progressBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(intentAction)) {
                // setTrackTitle also records the message in statusText, which onSaveInstanceState
                // keeps, so the error remains visible after rotation.
                String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Applies results from the playlist manager service. A loaded or expanded list replaces the
     * current one, gets the saved repeat and shuffle modes, is passed to the audio service and
     * redrawn; a failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean playNewPlaylist;

            if ("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one: the new list is played only if the service had no list or was already
                // on this screen's list.
                playNewPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read before the field changes, so a fallback in getRepeatMode reads
                // the previous list's mode, not the incoming one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio461399_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and playback state into the new list
                    // before the adapter shows it.
                    assignPlaylistToService(playlist);

                    refreshAdapter();

                    // Stores the freshly loaded list again through the manager; the expanded case
                    // below skips this because expandPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylist();

                    if (playNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Nothing usable was stored, so the list is rebuilt from the resource arrays; the
                // result comes back later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same replacement steps as PLAYLIST_LOADED, without saving, followed by stopping
                // the refresh spinner started by expandPlaylist.
                playNewPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio461399_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylistToService(playlist);

                    refreshAdapter();

                    if (playNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                hideRefreshAction();
            } else if ("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Nothing to do once the playlist has been saved.
            } else if ("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The status travels as an enum constant name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING
                // needs handling, to stop the refresh spinner.
                String statusName = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            String intentAction = intent.getAction();

            if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    // Re-syncs the cache states of the playlist items with the cache and the audio service.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground and onPostExecute dereference it
         * without a null check. The task checks each playlist item's cache record against files on
         * disk and the service's play state, and reports whether anything changed.
         */
        Audio461399 audio;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Becomes the task result; onPostExecute redraws the list only when a cache record was
            // altered.
            boolean isDirty = false;
            if (audio.playlist != null && audio.audioCacheService != null) {
                // Read once per run. With keepCache false no file counts as present, so every
                // downloaded mark is cleared below.
                boolean keepCache = CachePreferences.isCacheEnabled();
                boolean prefetch = CachePreferences.isAutoDownloadEnabled();

                // If the service is connected, get its track info too.
                if (audio.audioService != null) {
                    // When the service plays another list, an empty item is used so no row in this
                    // list can match as current.
                    boolean isCurrentPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem serviceItem = isCurrentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = audio.playlist.size();
                    // isCancelled is checked on each pass, so cancel(true) from onStop ends the
                    // loop at the next item.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(serviceItem);
                            if (audio.audioCacheService.isInCache(itemUrl)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(itemUrl);
                                // Reconciles the downloaded flag with the disk: the flag stays
                                // only when caching is on, the record has a non-empty fileName and
                                // the local path exists. For example, with caching on and the file
                                // deleted, the flag is cleared and isDirty is set.
                                if (cacheItem.downloaded) {
                                    boolean hasFile = false;
                                    if (keepCache) {
                                        hasFile = (audio.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(audio.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
                                    }
                                    if (!hasFile) {
                                        // Marked as downloaded but the file isn't kept: clear the mark
                                        audio.audioCacheService.markDownloaded(itemUrl, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The reverse case: a record in state DOWNLOADED but not
                                    // flagged. If its file is kept the flag is set, otherwise the
                                    // state goes back to NONE; either way the list needs
                                    // redrawing.
                                    boolean hasFile = false;
                                    if (keepCache) {
                                        hasFile = (audio.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(audio.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
                                    }
                                    if (hasFile) {
                                        // Downloaded and the file is there: mark it
                                        audio.audioCacheService.markDownloaded(itemUrl, true);
                                    } else {
                                        // Downloaded but the file isn't kept: reset the state
                                        audio.audioCacheService.setCacheStatus(itemUrl, CacheItem.CacheState.NONE);

                                    }
                                    isDirty = true;
                                }

                                // A QUEUED item is downloaded only when auto-download is on and
                                // the item is cacheable and not a live stream. A record still
                                // saying PLAYING or STREAMING for an item the service is not
                                // playing is reset to STOPPED.
                                CacheItem.CacheState itemState = cacheItem.state;

                                // Queue it if just pre-downloading
                                if (prefetch && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.download(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Marked as playing but isn't: stop it
                                    audio.audioCacheService.setCacheStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    isDirty = true;
                                }
                            }

                            // The service's current item gets its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (audio.audioService.isPlaying()) {
                                    newState =
                                            audio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (audio.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // If the service is neither playing nor paused, the current
                                    // item's record is left untouched and the loop moves to the
                                    // next item.
                                    continue;
                                }
                                audio.audioCacheService.setCacheStatus(itemUrl, newState);
                                isDirty = true;
                            }
                        }
                    }
                } else {
                    // No service, so we'll only need the cache list
                    int itemCount = audio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;

                            if (audio.audioCacheService.isInCache(itemUrl)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    boolean hasFile = false;
                                    if (keepCache) {
                                        hasFile = (audio.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(audio.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
                                    }
                                    if (!hasFile) {
                                        // Marked as downloaded but the file isn't kept: clear the mark
                                        audio.audioCacheService.markDownloaded(itemUrl, false);
                                        isDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = false;
                                    if (keepCache) {
                                        hasFile = (audio.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(audio.audioCacheService.getLocalPath(cacheItem.fileName)).exists());
                                    }
                                    if (hasFile) {
                                        // Downloaded and the file is there: mark it
                                        audio.audioCacheService.markDownloaded(itemUrl, true);
                                    } else {
                                        // Downloaded but the file isn't kept: reset the state
                                        audio.audioCacheService.setCacheStatus(itemUrl, CacheItem.CacheState.NONE);

                                    }
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService cacheService = audio.audioCacheService;
            }

            // Boxed into a Boolean because the task is a raw AsyncTask; onPostExecute unboxes it.
            return isDirty;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread, so the adapter can be notified here; the recyclerView check
            // covers a screen whose views are gone.
            boolean needsUpdate = (boolean) result;
            if (!isCancelled() && needsUpdate && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Remember which ringtone type (a request code 1 to 3) and which track index are waiting on a
     * permission, with -1 meaning nothing is pending. Every permission outcome resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTarget = -1;

    /**
     * Last text passed to setTrackTitle; saved and restored so the title view can be refilled
     * after recreation.
     */
    private String statusText;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        return getString(R.string.Audio461399_activity_title);
    }

    private static boolean firstLaunch = true;
    /**
     * -1 means not yet read; onCreate fills it from the theme once, and it feeds the theme-name
     * fallback in share text.
     */
    int listTitleColor = -1;
    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Set by audioConnection when the binding completes and cleared in onDestroy; every use checks
     * it for null because commands can arrive before binding or after unbinding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache service binding; cacheConnection sets it and clears it, together with
     * cacheAdapter, on disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlaylistHolder cacheAdapter;
    /**
     * The list shown by the adapter. After binding it may be the very instance the audio service
     * plays, so changes to its index or modes are visible to the service.
     */
    private Playlist playlist;

    /**
     * Views found lazily on first use; onStop drops progressBar and trackTitleView so they are
     * looked up again after the activity returns.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Obtained in onCreate before onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop so a sync does not outlive the visible screen.
     */
    private Audio461399.CacheSyncTask cacheTask;

    /**
     * One Toast reused by setRepeatMode, so quick repeated changes replace its text instead of
     * stacking messages.
     */
    private Toast toast;

    /**
     * Asks for track 0 to start once both the playlist and the service are ready; consumed by
     * onServiceConnected or refreshAdapter, whichever sees both first.
     */
    private boolean autoPlayPending;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it takes
     * precedence over autoPlayPending and is cleared after one use.
     */
    private int autoPlayTrack;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the following onDestroy, which
     * lets onDestroy keep playback running across a configuration change.
     */
    private boolean leavingForConfigChange;

    // =================
    // Track info dialog
    // =================

    private AudioItem trackInfoItem;
    /**
     * The item being looked up and its running task. The item is saved in the bundle, so a lookup
     * interrupted by recreation restarts; both are cleared when the lookup ends or is cancelled.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info request failed; isNewStatus compares against it so
     * that stream is not queried again. Marked volatile, so writes from any thread are visible to
     * readers.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until
     * the info dialog has been created.
     */
    private View trackInfoView;

    /**
     * Values shown by the track-info dialog. They are saved in the bundle so a recreated activity
     * can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be visible; OK and cancel clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean trackInfoShowing;
    /**
     * Scroll offset of the description area, saved in onSaveInstanceState and applied in
     * onPrepareDialog; 0 opens the dialog at its top.
     */
    int trackInfoScrollY;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int lastPosition;
    private int lastSeekValue;

    /**
     * serviceBound is true only between onServiceConnected and unbind or disconnect.
     * serviceStartRequested stops onStart from binding twice while a bind is in flight, and onStop
     * clears both.
     */
    private boolean serviceBound;
    private boolean serviceStartRequested;

    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Read from preferences in onStart; the intents in this class still send player type 1 to the
     * service.
     */
    private PlayerType playerType;

    // =======
    // Actions
    // =======

    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshPending;

    // =========
    // Playlists
    // =========

    private boolean playlistExpandable;

    // ==========
    // Menu items
    // ==========

    private boolean needRefreshAction;
    /**
     * Decide which entries onCreateItemContextMenu adds and whether onContextItemSelected acts on
     * them. Ringtone, notification and alarm start enabled, share starts disabled.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionVisible;

    // ================
    // Rotation hinting
    // ================

    private int lastRotation;

    // ======================
    // Toolbar time blinking
    // ======================
    private int toolbarColor;
    /**
     * Toggled by toolbarBlinker on every tick, so the time view alternates between shown and
     * hidden.
     */
    private boolean timeVisible;

    /**
     * Each run applies timeVisible and then flips it. Starting from false, the first tick hides
     * the current-time view, the second shows it, and so on; nothing happens until currentTimeView
     * has been found.
     */
    private BlinkTimer toolbarBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Created in the constructor, so it posts to the thread that built the activity; the
     * track-info callbacks use it to reach the UI.
     */
    private final Handler handler;
    /**
     * Updates the seek bar and time label once and reposts itself every 1000 ms while the service
     * is playing, stopping by itself when playback stops.
     */
    private Runnable progressUpdater;

    /**
     * Sets every sentinel to its "none" value and builds both service connections and the progress
     * updater before onCreate runs, since onStart binds with audioConnection.
     */
    public Audio461399() {
        autoPlayTrack = -1;
        listTitleColor = -1;
        pendingPermissionType = -1;
        pendingPermissionTarget = -1;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = false;
        shareActionVisible = false;
        timeVisible = false;
        playerType = PlayerType.STREAM;
        toast = null;
        lastPosition = -536870913;
        lastSeekValue = -536870913;
        lastRotation = -1;
        serviceBound = serviceStartRequested = false;
        // Receives the audio service once bindService in onStart or playTrack completes.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                ServiceBinder binder = (ServiceBinder) iBinder;
                // The binder holds a reference to the service; that reference is what audioService
                // and every later command use.
                audioService = (AudioService) binder.serviceReference.get();
                serviceBound = true;

                // Get the playlist instance that's still playing, paused, or stopped if any.
                if (playlist != null && audioService != null) {
                    Playlist actualPlaylist = audioService.getPlaylist();
                    // The service has no list yet or an empty one, so it takes this screen's list
                    // without starting playback.
                    if (actualPlaylist == null || actualPlaylist.size() == 0) {
                        // No playlist in the service yet, so hand it ours.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    } else {
                        // The service already plays this same list: the activity and adapter
                        // switch to the service's instance so its index and state are shown. A
                        // different list in the service is left alone.
                        if (playlist.isSamePlaylist(actualPlaylist)) {
                            // Use the instance the service is working with
                            playlist = actualPlaylist;
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            // recyclerView is dereferenced here, so this callback relies on
                            // onCreate having run first.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(actualPlaylist);
                            }
                        }
                    }

                    // A notification's requested track wins over the generic auto-play; both flags
                    // are consumed so they fire only once. With no playlist yet this block is
                    // skipped and refreshAdapter handles auto-play later.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // audioService is kept, so later calls still reach the old reference; only the
                // bound flag changes.
                serviceBound = false;
            }
        };

        // Connection to the cache service; the bind that uses it is not made in this class, so
        // audioCacheService can stay null and the context-menu actions then fall back to starting
        // the service with intents.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                ServiceBinder binder = (ServiceBinder) iBinder;
                audioCacheService = (AudioCacheService) binder.serviceReference.get();
                cacheBound = true;
                // The current cache file is chosen before mergeAndDelete is called with this
                // activity's own cache file name.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio461399_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                // The adapter tied to the cache is dropped with the binding.
                cacheAdapter = null;
            }
        };
        handler = new Handler();
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (progressBar != null) {
                        int seekPosition = audioService.getCurrentPosition();
                        progressBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView =
                                    (TextView) findViewById(R.id.time_current);
                        }
                        // A position of -1 shows 0:00 instead of a formatted negative time, while
                        // the bar still receives -1.
                        if (seekPosition != -1) {
                            if (currentTimeView != null) {
                                currentTimeView.setText(TimeFormatter.format(seekPosition));
                            }
                        } else {
                            if (currentTimeView != null) {
                                currentTimeView.setText("0:00");
                            }
                        }

                        // Only keep going while playing.
                        if (audioService.isPlaying()) {
                            // Posting on the seek bar ties the next update to the view; when
                            // isPlaying turns false the chain stops and another post is needed to
                            // restart it.
                            progressBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    // ============================
    // Creating, showing, and hiding
    // ============================

    @Override
    protected void setContentView() {
        // Called by the base activity to set the soundboard layout before the views below are
        // looked up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the list view, restores saved state, reads any auto-play request and then gets the
     * playlist: from the manager service when the track arrays are expandable, otherwise built on
     * the spot from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio461399_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation of this instance reads the theme colour; the -1 sentinel guards
        // it.
        if (listTitleColor == -1) {
            listTitleColor = ThemeHelper.getThemeColor(this);
        }

        boolean needTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the keys must match those exactly.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key really is LastBad7Html, matching the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A saved trackInfoItem means a lookup was running; it is resumed when the dialog
                // is shown again.
                needTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the last status or error text back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags let a recreated screen keep showing the refresh spinner and the
            // refresh action the manager still needs.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A notification may send us here to auto-play something.
        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            // -1 when the extra is missing, which leaves auto-play off.
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }

        // Reset at every creation, so only autoPlayTrack or a later caller can request auto-play.
        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request is sent; its result
        // arrives through PlaylistManagerReceiver after onStart registers it.
        if (!Audio461399_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = (Playlist.isExpandable(this,
                    R.array.Audio461399_track_types,
                    R.array.Audio461399_track_files));

            if (playlistExpandable) {
                needRefreshAction = true;
                // The argument is a maximum age in milliseconds: 24 * 60 minutes * 60 * 1000 =
                // 86,400,000, one day. While a track-info dialog is showing or its lookup is
                // pending, 0 is passed instead.
                startPlaylistLoad((trackInfoShowing || needTrackInfo ? 0 : 24 * 60) * 60 * 1000);
            } else {
                // The playlist is not expandable, so it is built synchronously from the files,
                // titles, descriptions and types arrays, with the same id and class name that
                // expandPlaylist uses.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio461399/playlist_56";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this,
                        R.array.Audio461399_track_files,
                        R.array.Audio461399_track_titles,
                        R.array.Audio461399_track_descriptions,
                        R.array.Audio461399_track_types);
                loadedExpander.source = Playlist.PlaylistSource.MANUAL;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.className = getClass().getName();
                // The adapter is created or updated only after playlist holds the built list.
                playlist = loadedExpander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio461399_track_types,
                        R.array.Audio461399_track_files);
            }

            // Asks for the spinner; when the menu does not exist yet showRefreshAction only
            // records refreshPending.
            if (Audio461399_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is the reference onPause compares against to tell a rotation
        // from a real exit.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Occurs when content ads replace the content views.
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Opaque white is ignored, so toolbarColor keeps its previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int colorWas, int placeholderToolbarColor) {
        if (colorWas != 0xffffffff) {
            toolbarColor = colorWas;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Android calls this during a configuration change before onDestroy, so the flag set here
     * makes onDestroy keep playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        leavingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the two track-info dialogs. Ids it does not know go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater li = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not show the dialog again.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case GET_TRACK_INFO_DIALOG:
                // Indeterminate because the lookup reports no progress; onPrepareDialog starts the
                // lookup when this dialog is shown.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and forgets the item, so a later save does not
                        // restart the lookup; removeDialog makes the next show build a new dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // # prepare, show, and hide

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills each dialog before it appears. For the info dialog each section is shown only with
        // a non-empty value and hidden with GONE otherwise, so a reused dialog never keeps an
        // earlier track's fields. For the progress dialog the lookup is started here.
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Skipped when the dialog is being prepared without fresh values or before its
                // view exists.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artist = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider line and text change together, so a missing artist leaves
                    // no empty heading behind.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artist != null) {
                            artist.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View album = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    // Album section follows the same show-or-hide-together pattern as the artist
                    // section.
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (album != null) {
                            album.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View year = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    // Year section follows the same pattern.
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (year != null) {
                            year.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View cast = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View castLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView castText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // Stream statistics section, filled only by showTrackInfo for live streams;
                    // other tracks set it to an empty string, which hides it.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (cast != null) {
                            cast.setVisibility(View.VISIBLE);
                        }
                        if (castLine != null) {
                            castLine.setVisibility(View.VISIBLE);
                        }
                        if (castText != null) {
                            castText.setText(trackInfoShoutcast);
                            castText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (cast != null) {
                            cast.setVisibility(View.GONE);
                        }
                        if (castLine != null) {
                            castLine.setVisibility(View.GONE);
                        }
                        if (castText != null) {
                            castText.setVisibility(View.GONE);
                        }
                    }

                    View description = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description is the only section that scrolls, so the saved scroll offset
                    // is applied only here.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (description != null) {
                            description.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out;
                                // scrolling right away could be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GET_TRACK_INFO_DIALOG: {
                // Copied to a final local because the listeners below capture it, while the field
                // itself is cleared when the lookup ends.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams get server statistics instead of tag data.
                    if (item.type.isLiveStream()) {
                        // A stream whose last request failed is not queried again; the dialog then
                        // shows only the stored title and description.
                        if (isNewStatus(item.uri)) {
                            // Try to get up-to-date stream information.
                            trackInfoItem = item;
                            Downloader.DownloadListener streamInfoListener = new Downloader.DownloadListener() {
                                @Override
                                public void onResult(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Records the failing stream so isNewStatus rejects it next
                                    // time, then still shows the dialog with empty statistics.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            };

                            // Stored in trackInfoTask so the progress dialog's cancel and
                            // onDestroy can stop it.
                            StreamInfoTask task = new StreamInfoTask(streamInfoListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // We've already tried to discover the current information.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // Tag lookup for files and non-live streams. Success copies the tags into
                        // the trackInfo fields on the handler thread and switches from the
                        // progress dialog to the info dialog.
                        TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A null TrackInfo (tags unreadable) takes the error path.
                                if (info == null) {
                                    onTrackInfoError();
                                    return;
                                }
                                final String title = info.title;
                                final String artist = info.artist;
                                final String album = info.album;
                                final String year = info.year;
                                // Cleared before posting, so a save that happens in between does
                                // not bring the lookup back.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                            // An empty tag title falls back to the playlist item's
                                            // title.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            // An empty string hides the stream-statistics section
                                            // for ordinary tracks.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }

                            // Failure just removes the progress dialog; no info dialog is shown.
                            void onTrackInfoError() {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened through the asset manager as a file descriptor; other
                        // items are read from their URI.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoListener);
                            trackInfoTask = assetTrackInfoTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // With folder "sounds" and uri "hello.mp3" the path is
                                // "sounds/hello.mp3"; with a null or empty folder it is
                                // "hello.mp3".
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // An asset that cannot be opened ends the lookup the same way as a
                                // tag error.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote or file items are read by URI on a background task.
                            StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(trackInfoListener);
                            trackInfoTask = streamTrackInfoTask;
                            streamTrackInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // Nothing to look up, which happens after recreation with no pending item, so
                    // the progress dialog is removed on the next loop pass.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Reads the player type, binds the audio service once and registers the three local receivers;
     * onStop undoes the binding and the registrations.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound &&
                !serviceStartRequested) {
            // Set before binding so another onStart or a playTrack call before the connection
            // completes does not bind twice.
            serviceStartRequested = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the connection is
            // delivered to audioConnection.
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if the previous one was unregistered, since onStop sets
        // them back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone results come back as RINGTONE_SET or ERROR from the ringtone service started in
        // setRingtone.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Catches every manager outcome, including results of work started before this onStart.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops playback when leaving the screen, unless the display rotation has changed, then stores
     * the list scroll position.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null) {
            if (audioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    // A rotation equal to the one captured in onCreate means the screen is being
                    // left rather than rotated. For example, 0 at creation and 1 now skips the
                    // stop.
                    int rotation = display.getRotation();

                    // Leaving for rotation. Don't stop playback.
                    if (lastRotation == rotation) {
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                }
            }
        }
        // Saved here so refreshAdapter can scroll back to it when the list is reloaded.
        saveListPosition();
        // Cleared at every pause; onRetainCustomNonConfigurationInstance sets it again later in a
        // configuration change, before onDestroy reads it.
        leavingForConfigChange = false;
    }

    /**
     * Saves an expandable list, cancels the cache sync, unbinds the service, unregisters the
     * receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, since expanding
        // saves on its own.
        if (playlistExpandable) {
            if (!Audio461399_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled with interruption so the background loop stops early, and cleared so a later
        // start can create a new task.
        Audio461399.CacheSyncTask cacheSyncTask = cacheTask;
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheTask = null;
        }
        // Clearing serviceStartRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again on next use.
        trackTitleView = null;
        progressBar = null;
        // The spinner is collapsed and refreshPending cleared, so a returning screen does not show
        // a stale spinner.
        hideRefreshAction();
    }

    /**
     * For an expandable list, re-checks the manager's stored status when the screen comes back.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // An expanded but unsaved list is expanded again; a saved list is reloaded only if it
            // is older than 86,400,000 ms, one day.
            PlaylistStatus status = Audio461399_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    // Only load new playlist data if the saved data is stale.
                    startPlaylistLoad(86400000L);
                }
            }
        }
    }

    /**
     * Stops playback on a real exit; during a configuration change leavingForConfigChange keeps it
     * running. Any track-info task is cancelled and the service reference dropped.
     */
    @Override
    public void onDestroy() {
        if (audioService != null) {
            if (!leavingForConfigChange && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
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

    /**
     * Android calls this when the user leaves through Home or a similar action; playback stops
     * unless a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!leavingForConfigChange && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        }
    }

    /**
     * Writes the state that onCreate reads back, using exactly the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keep any attempt to get track information alive.
        if (trackInfoItem != null) {
            // Only written while a lookup is running, so onCreate sees null and starts nothing
            // otherwise.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The live scroll offset is read only while the dialog is showing; otherwise the key is
        // left out and onCreate reads 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Stored under the key StartProgressWhenActionReady and read back into refreshPending.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    // ===============
    // Options Handling
    // ===============

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then keeps or removes the share and refresh items based on
        // the flags and replays a pending spinner request.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // With share shown it is pinned to the action bar with a share icon; otherwise it is
        // removed from the menu.
        if (shareActionVisible) {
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

        // refreshMenuItem is kept only while the refresh action is needed; showRefreshAction and
        // hideRefreshAction work on it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Hands the menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Ticks the repeat submenu entry that matches the stored repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item =
                menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the fallback, so any mode other than ONE_TRACK or ALL_TRACKS ticks the
                // off entry.
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId =
                                R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem modeItem = modeMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; unhandled ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshAdapter can return to it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getSoundboardEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio461399");
                handled = true;
                break;

            // Repeat entries are applied only when a playlist exists; otherwise handled stays
            // false and the base class gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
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

            // Share text comes from the service's now-playing text and the current item's URI if
            // remote, else from the playlist's current item. When both give nothing, a
            // listening_to line with the theme name is used.
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is skipped so it is not shared as if it were a
                    // title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // Remote items add their URI after a space, so the shared text carries the
                    // stream address.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // Used when the service is not active; -1 means no current item and leaves the
                    // description empty.
                    int item2 = playlist.getCurrentIndex();
                    if (item2 != -1) {
                        description = getListeningToText(playlist.getCurrentItem());
                    }
                }

                // Ensures a shared text is never empty.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            ThemeHelper.getThemeName(this, listTitleColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            // Handled even without a service, so the base class never gets this id.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        // Falls back to the base class only for ids not handled above.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ============
    // Click events
    // ============

    @Override
    public void onClick(View view) {
        // Handles the playback buttons. Play, previous and next act on the service when it plays
        // this screen's list, otherwise previous and next move only the local selection.
        if (view != null) {
            int id = view.getId();
            // Play hands this list to the service first, so the index in the intent refers to this
            // list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // The list's current index picks the track; without a list, 0 is sent.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getSoundboardEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio461399");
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
                // When the service plays another list, or none, only this list's selection moves
                // and the rows are redrawn.
                if (isPlaylistCurrent()) {
                    // The service moves through its own playlist.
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
                if (isPlaylistCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // Marked as a manual advance, unlike an automatic move at the end of a
                        // track.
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
                Playlist.ShuffleMode mode;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, with a short toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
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
    }

    // ====================
    // Track list item menu
    // ====================

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds a track's context menu. Each entry's item id is the track position, which
        // onContextItemSelected uses as the playlist index.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio, as reported by
            // hasPhoneService.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_1, position,
                        Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_2, position,
                        Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_3, position,
                        Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_4, position,
                        Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Acts on a context menu choice: the group id selects the action and the item id is the track
     * index set in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 cannot be a track index here, so such items go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 asks for track info: the item is stored and the progress dialog shown, and
        // onPrepareDialog then starts the lookup.
        if (groupId == 6) {
            // Track information
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            // Ringtone, notification and alarm first need the write-settings permission; without
            // it the request is parked and the settings screen is offered.
            case MENU_GROUP_1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(PERMISSION_REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                }
                break;

            case MENU_GROUP_2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;

            case MENU_GROUP_3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(PERMISSION_REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
                    }
                }
                break;

            // Shares one track's listening-to text; a missing item or list gives a toast instead.
            case MENU_GROUP_4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = getListeningToText(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        ThemeHelper.getThemeName(this, listTitleColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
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

            // Download and play: the play intent is wrapped in a PendingIntent and handed to the
            // cache service, which can start playback after the download finishes.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct from others for
                        // the same service, since PendingIntents that differ only in extras are
                        // otherwise treated as the same.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio461399_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        }
                        // The intent that reloads the stored playlist travels as a nested
                        // PendingIntent, so playback can start with this list's contents.
                        Intent loadIntent = Audio461399_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the same URI and
                            // autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getSoundboardEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio461399");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: the same two routes as above, with autoplay off.
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling a download needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both ids play the chosen track and log a play event.
            case 14:
            case 15:
                playTrack(itemId);
                getSoundboardEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio461399");
                break;

            // Pause and stop act only when the service plays this list and the chosen row is its
            // current track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Restart: the current track seeks to 0 and its cache progress is reset; for any other
            // track only the cache progress is reset, and only with a bound cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);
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

            // Deleting the cached file goes straight to a bound cache service or through a DELETE
            // intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups go to the base class; every handled group returns true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // ============
    // Helper stuff
    // ============

    private void playTrack(int trackIndex) {
        // Selects the track in this list and then asks the service to play it; the index is set
        // first so the list the service receives already points at the track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The track is checked through the adapter, so with no adapter or no item at that index
        // nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (track != null &&
                audioService != null) {
            // Auto-play is turned off and the play intent carries the exact index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // New track
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;
            // Binding with the play intent covers a service that was not bound yet;
            // audioConnection then sees the list already set.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    // Hands a loaded playlist to the service, carrying over the current position where possible.
    private void assignPlaylistToService(Playlist newPlaylist) {
        // Passes newPlaylist to the service. If the service already holds a list with the same
        // identity, the service's current track is found in the new list and selected, and its
        // playback state is copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list still matches the one on screen, no index is carried
                // over; only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing an unrelated list keeps it: the method returns without
                    // assigning anything.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when the item there is the service's
                    // current item; otherwise the current item is searched for.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Searched first by item, then by URI. For example, a current item at
                            // index 3 in the old list that is at index 5 in the new one gives
                            // position 5; if it is not found, position stays -1.
                            position = newPlaylist.indexOf(item);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // An invalid position, including -1, leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes over the service's playback state whenever the service already
                // held a list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached also when the service had no list at all, so a first list is handed over as
            // well.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Finishes a live-stream lookup. It clears the task, then on the handler thread fills the
     * trackInfo fields from the stream result, or from the item alone when the result is empty,
     * and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // The shared empty result, meaning no statistics, is recognised by identity.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // The stream's song title goes below the item title after a blank line;
                        // without one, the item title is used alone.
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + result.getSongTitle() : item.title;

                        // A non-zero status counts as online.
                        String traffic = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        String listenersPeak = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String listenersMax = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

                        // Five lines: status, current and unique listeners, peak, maximum and
                        // bitrate, joined with the platform line separator.
                        trackInfoShoutcast = traffic + newLine + listeners + newLine + listenersPeak +
                                newLine + listenersMax + newLine + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Tag fields do not apply to live streams, so their sections are hidden by the
                    // empty strings.
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Negative positions, as an adapter can report for a row no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getSoundboardEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio461399");
        }
    }

    /**
     * Stores the text for saving before showing it, so it survives even while the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // ====================
    // Permission callbacks
    // ====================

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Handles the storage permission answer. The request code is the ringtone type from
        // requestRingtoneSet, and pendingPermissionTarget holds the track index.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // An empty results array means the request was interrupted and is treated as
                // denied.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared whatever the outcome, so a stale target cannot be used by a later result.
        pendingPermissionType = -1;
        pendingPermissionTarget = -1;
    }

    /**
     * Back from the system write-settings screen; the pending request resumes only if the
     * permission is now held.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case PERMISSION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both values must still be set; a dialog cancel in between clears them and
                    // the request is dropped.
                    if (pendingPermissionType != -1 && pendingPermissionTarget != -1) {
                        requestRingtoneSet(
                                pendingPermissionType,
                                pendingPermissionTarget);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTarget = -1;
                }
                break;
        }

        // Every request code, including 50, still reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parks the request and explains why write-settings access is needed; OK opens the system
     * screen for this package, while cancel or dismiss clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int target) {
        pendingPermissionType = type;
        pendingPermissionTarget = target;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The result comes back to onActivityResult under
                                // PERMISSION_REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTarget = -1;
                    }
                });
    }

    // ==============
    // Player actions
    // ==============

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service and the playlist and stores it in shared preferences,
        // where loadRepeatMode reads it; a non-empty message is shown as a short toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // The mode is stored by enum name under REPEAT_MODE; commit writes synchronously before
        // returning.
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            // The Toast is created once and reused, so repeated taps update one message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // =======
    // Helpers
    // =======

    private static boolean hasExternalStorage() {
        // Setting a sound requires mounted external storage.
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Assumes a phone radio when the TelephonyManager is unavailable; otherwise checks for a phone
     * type other than NONE.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            hasService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasService;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int titleId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(titleId);
    }

    /**
     * Write-settings access only needs a runtime check from Android M (API 23); earlier versions
     * report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    // ========================
    // Current track management
    // ========================

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the stored playlist file, passing the maximum age that decides
        // whether the stored data is still used; the answer arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.action.LOAD",
                null, this, Audio461399_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to save the current list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.action.SAVE",
                null, this, Audio461399_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is handed over through a static field before the service starts, so it is in
        // place when the manager handles the SAVE intent.
        Audio461399_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // ============
    // Playlist UI
    // ============

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and a phone radio when the type is a ringtone. Each failure shows its own toast, and
        // only a passing item is sent to the ringtone service.
        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones need a phone radio; notification and alarm sounds are
                        // allowed without one.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The ringtone service gets the item, the playlist folder for asset
                            // paths and the RingtoneManager type.
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the sound at once when storage permission is held; otherwise it asks, with an
     * explanation first when Android suggests one. The pending fields let
     * onRequestPermissionsResult finish the job.
     */
    private void requestRingtoneSet(int requestType, int trackIndex) {
        pendingPermissionType = requestType;
        pendingPermissionTarget = trackIndex;

        // The permission is checked at runtime through the support library, which also covers
        // versions without runtime permissions.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request finished synchronously, so nothing stays pending.
            pendingPermissionType = -1;
            pendingPermissionTarget = -1;
        } else {
            // After an earlier refusal an explanation dialog is shown first; its OK button makes
            // the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTarget = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, so
                                        // onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Audio461399.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTarget = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTarget = -1;
                            }
                        });
            } else {
                // The first request goes straight to the system prompt, with the ringtone type as
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
    }

    // ==========
    // List model
    // ==========

    private Playlist.RepeatMode loadRepeatMode() {
        // Reads the mode saved by setRepeatMode, defaulting to OFF. valueOf throws
        // IllegalArgumentException for a stored name that is not a RepeatMode constant.
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Prefers the stored mode; the playlist, then the service, then OFF are used only when
     * loadRepeatMode gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    /**
     * Yields SEQUENTIAL; the playlist receivers, onCreate and expandPlaylist copy this value into
     * each list they build.
     */
    private Playlist.ShuffleMode
    getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * True only when the service is bound and plays the same list as this screen; the receivers
     * and the previous and next buttons route on it.
     */
    private boolean isPlaylistCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the listening-to text for one item: the title followed by the non-empty artist, album
     * and year in parentheses, and the URI for remote items. An untitled item uses just its URI.
     */
    private String getListeningToText(AudioItem currentItem) {
        String description = "";
        if (currentItem != null) {
            String currentStation = currentItem.title;
            if (currentStation != null && currentStation.length() > 0) {
                String from = currentItem.artist;
                String by = currentItem.album;
                String sometime = currentItem.year;

                boolean hasFrom = (from != null && from.length() > 0);
                boolean hasBy = (by != null && by.length() > 0);
                boolean hasSometime = (sometime != null && sometime.length() > 0);
                description = currentStation;
                // For example, title Intro, artist A, empty album and year 2001 give "Intro (A,
                // 2001)"; with only an album B the result is "Intro (B)".
                if (hasFrom || hasBy || hasSometime) {
                    description = currentStation + " (";
                    if (hasFrom) {
                        description += from;
                        if (hasBy) {
                            description += ", " + by;
                        }
                        if (hasSometime) {
                            description += ", " + sometime;
                        }
                    } else {
                        if (hasBy) {
                            description += by;
                            if (hasSometime) {
                                description += ", " + sometime;
                            }
                        } else {
                            if (hasSometime) {
                                description += sometime;
                            }
                        }
                    }
                    description += ")";
                }

                // Remote items add their address after a space so the shared text can be followed.
                if (currentItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += currentItem.uri;
                }
            } else {
                // Without a title the URI alone stands in; an empty URI leaves the text empty.
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    description = currentItem.uri;
                }
            }
        }

        // Wrapped in the listening_to string in every case, including a null item.
        description = getString(R.string.listening_to, description);

        return description;
    }

    // =====
    // Track info downloading
    // =====

    private boolean isNewStatus(String status) {
        // True when the stream URI differs from the last one that failed; a null URI counts as not
        // new.
        return (status != null && !status.equals(lastBadHtml));
    }

    /**
     * Stores the first fully visible row in this activity's own preferences under listIndex.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored row, or row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress sign, or records refreshPending when
     * the menu has not been created yet.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            // Shown once the action bar item exists
            refreshPending = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * One listener serves both buttons; it tells them apart by the which value, while cancel has
     * its own listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Yields soundboard_event; callers discard the value.
     */
    private static String getSoundboardEvent() {
        return "Soundboard".toLowerCase() + "_event";
    }

    // ============
    // Cache things
    // ============

    private void expandPlaylist() {
        // Asks the manager to expand the playlist from the resource arrays and save it afterwards.
        // The answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast to
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio461399.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio461399_PlaylistManager.class);

        // Prepare the new list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio461399/playlist_56";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The list placed in the manager's static slot carries the id, modes and class name but is
        // built without addTracks, unlike onCreate; the track arrays go in the intent instead.
        Audio461399_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461399_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461399_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461399_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461399_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // Saving after expanding is why the PLAYLIST_EXPANDED branch of the receiver does not save
        // again.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show progress while expanding the playlist
        showRefreshAction();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use. It then scrolls
     * to the saved row and, if the service is bound, runs any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_audio461399));
        } else {
            PlaylistAdapter adapterView = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapterView != null) {
                adapterView.setPlaylist(playlist);
            }
        }

        // Runs after each playlist change, so a reload returns to the row saved in onPause or
        // before a refresh.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on a different
            // list; a paused track of this list is not replaced.
            if (autoPlayTrack >= 0) {
                boolean isAudioPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a service paused on this same list keeps its paused track, while a
                // stopped service starts the requested one.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isAudioPlaylistCurrent)) {
                    playTrack(autoPlayTrack);
                }

                // That auto-play was a one-time deal.
                autoPlayTrack = -1;
            } else {
                // Without a pending request nothing more happens; the early return also skips
                // clearing autoPlayPending, which is already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean isAudioPlaylistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isAudioPlaylistCurrent)) {
                    playTrack(0);
                }
            }

            // Reached only after a track or pending request was handled, so auto-play fires at
            // most once per request.
            autoPlayPending = false;
        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoViews() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }
}
