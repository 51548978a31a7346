/*
 * Drives a soundboard screen: it lists a playlist of audio tracks, sends transport commands to a
 * bound playback service as intents, and mirrors the service's state back into the list, seek bar
 * and title. The playlist is either built at once from resource arrays or obtained asynchronously
 * from a playlist manager service, which publishes its result through a static current playlist
 * and a local broadcast handled by PlaylistManagerReceiver. The fields playlist and audioService
 * are shared by nearly every handler; audioService stays null until playerConnection connects, so
 * its callers check it first. onStart binds the service and registers the local receivers, and
 * onStop saves, unbinds and unregisters them again. Setting a track as ringtone, notification or
 * alarm sound carries pendingGroupId and pendingItemId through the write-settings and storage
 * permission flows until setAsSound starts the ringtone service.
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
 * The three interfaces route transport-button clicks to onClick, row taps from PlaylistAdapter to
 * onItemClick, and long-press menu creation for a row to onCreateItemContextMenu.
 */
public class Audio269608 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop through LocalBroadcastManager, so it only
     * hears in-process broadcasts while the screen is started. Every event is dropped unless this
     * screen's playlist is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist is also false while the service is not bound yet or no
            // playlist has been built, so early broadcasts are discarded rather than touching
            // views that may not be ready.
            if (!isPlayingThisPlaylist()) {
                // We're playing some other playlist.
                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // A state change can affect any row's play indicator, so the whole list is
                // redrawn; the adapter is null until refreshList first runs.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop clears seekBar, so it is looked up again on the first position update
                // after the screen restarts.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    // The maximum is refreshed on every update because the duration changes when
                    // the service moves to another track; without a bound service the previous
                    // maximum stays. The position extra defaults to 0, which shows as the start of
                    // the track.
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignore.
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore.
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // Writing the message through setTrackTitle also stores it in statusText, so the
                // error text survives recreation through onSaveInstanceState.
                String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reacts to results of the playlist manager work that loadPlaylist, expandPlaylist and
     * savePlaylist start. The playlist itself is not carried in the intent; it is read from the
     * manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio269608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so the comparison is against the
                // playlist this screen had until now: true if the service holds nothing or the
                // same logical playlist, false if it holds another one or is not bound.
                boolean playImmediately = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist)) {
                        // We're not playing anything, or we're playing the playlist we got.
                        playImmediately = true;
                    }
                }

                // Taken before the swap so the modes stored in the loaded file are replaced by the
                // user's current settings, which getRepeatMode reads from shared preferences
                // first.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio269608_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the old playlist and the list untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // May already hand the new playlist to the service, carrying over the
                    // service's current index and playback state.
                    syncWithServicePlaylist(playlist);

                    // The list is redrawn with the new playlist, and the save that follows writes
                    // the file back with the repeat and shuffle modes applied above.
                    refreshList();

                    // Re-save it.
                    savePlaylist();

                    // playImmediately can only be true when audioService was non-null at the
                    // start, so it is not null here. This only assigns the playlist; no play
                    // intent is sent.
                    if (playImmediately) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.Audio269608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Tried to load and got nothing.
                // Expand it.
                expandPlaylist();
            }
            else if ("com.dranenix.voicesofmlbb.Audio269608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for PLAYLIST_LOADED, except that no save follows, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean playImmediately = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist)) {
                        // We're not playing anything, or we're playing the playlist we got.
                        playImmediately = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio269608_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    if (playImmediately) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Runs whether or not a playlist arrived, so an expanded result always stops the
                // refresh spinner.
                stopRefreshSpinner();
            }
            else if ("com.dranenix.voicesofmlbb.Audio269608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.Audio269608.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries an enum constant name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know. Only ERROR_EXPANDING stops
                // the spinner, since only expansion starts it.
                String statusString = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist row with the files on disk and,
     * when the playback service is bound, with what it is playing. The activity field must be
     * assigned before execute, since doInBackground reads the activity's fields from a worker
     * thread. The Boolean result says whether any record changed; onPostExecute redraws the list
     * only then, and only if the task was not cancelled, as onStop does.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio269608 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without both a playlist and the cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // File existence is only checked when isCacheEnabled is true; otherwise exists
                // stays false below, so with caching off a user-downloaded item loses its
                // downloaded mark and a DOWNLOADED entry is reset to NONE.
                boolean autodeleteFiles = CachePreferences.isCacheEnabled();
                boolean autoCacheEnabled = CachePreferences.isAutoDownloadEnabled();
                AudioService service = activity.audioService;
                if (service != null) {
                    // Compares logical playlists, not instances, so a reloaded copy of the same
                    // playlist still counts as current.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(service.getPlaylist());
                    AudioItem currentItem = null;
                    if (isCurrentPlaylist) {
                        currentItem = service.getCurrentItem();
                    }
                    else {
                        // Don't treat sounds from other playlists
                        // as current items.
                        currentItem = AudioItem.empty();
                    }
                    int i = 0;
                    int n = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each row, so a cancel from onStop ends the
                    // scan early; onPostExecute then ignores the partial result.
                    for (; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String itemFileName = item.uri;
                        boolean isCurrentItem = (item.isSameAs(currentItem));
                        if (activity.audioCacheService.isInCache(itemFileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemFileName);
                            // Two kinds of record are handled: a user download flagged by
                            // downloaded, and a cache entry in state DOWNLOADED. A flagged
                            // download whose file is gone loses its flag; a DOWNLOADED entry
                            // becomes a flagged download when its file exists or NONE when it does
                            // not, and always counts as a change.
                            if (cacheItem.downloaded) {
                                // This is a user-download item.
                                boolean exists = false;
                                if (autodeleteFiles && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getLocalPath(cacheItem.fileName));
                                    exists = file.exists();
                                }
                                if (!exists) {
                                    activity.audioCacheService.markDownloaded(itemFileName, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (autodeleteFiles && activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getLocalPath(cacheItem.fileName));
                                    exists = file.exists();
                                }
                                if (exists) {
                                    activity.audioCacheService.markDownloaded(itemFileName, true);
                                }
                                else {
                                    activity.audioCacheService.setCacheStatus(itemFileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Queued downloads are restarted only when auto-download is on and the
                            // item is cacheable and not a live stream; with auto-download off they
                            // stay queued.
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            if (autoCacheEnabled &&
                                cacheItemState == CacheItem.CacheState.QUEUED) {
                                // Resume queued downloads.
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                     cacheItemState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on any row other than the
                                // service's current item of this playlist is reset to STOPPED,
                                // clearing marks from earlier playback.
                                if (!isCurrentPlaylist ||
                                    !isCurrentItem) {
                                    if (activity.audioCacheService != null) {
                                        activity.audioCacheService.setCacheStatus(itemFileName, CacheItem.CacheState.STOPPED);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        // The current row's state is taken from the service: playing a stream
                        // gives STREAMING, playing otherwise gives PLAYING, and paused gives
                        // PAUSED. Example: a paused local file shows PAUSED and marks the scan as
                        // changed, while a stopped service leaves the row as it was.
                        if (isCurrentPlaylist && isCurrentItem) {
                            CacheItem.CacheState displayState = CacheItem.CacheState.NONE;
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    displayState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    displayState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (service.isPaused()) {
                                displayState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                // Stopped: leave the state as it is.
                                continue;
                            }
                            activity.audioCacheService.setCacheStatus(itemFileName, displayState);
                            changed = true;
                        }
                    }
                }
                else {
                    // With no playback service bound only the file-existence checks run; playback
                    // marks and queued downloads are left alone.
                    int i = 0;
                    int n = activity.playlist.size();
                    changed = false;
                    for (; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String itemFileName = item.uri;
                        if (activity.audioCacheService.isInCache(itemFileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemFileName);
                            if (cacheItem.downloaded) {
                                // This is a user-download item.
                                boolean exists = false;
                                if (autodeleteFiles && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getLocalPath(cacheItem.fileName));
                                    exists = file.exists();
                                }
                                if (!exists) {
                                    activity.audioCacheService.markDownloaded(itemFileName, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (autodeleteFiles && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getLocalPath(cacheItem.fileName));
                                    exists = file.exists();
                                }
                                if (exists) {
                                    activity.audioCacheService.markDownloaded(itemFileName, true);
                                }
                                else {
                                    activity.audioCacheService.setCacheStatus(itemFileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so this unboxing cast holds.
            boolean changed = (Boolean) result;
            if (isCancelled() || !changed) return;
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean cacheBound;
    /**
     * Set by cacheConnection and null until it connects; the row-menu handlers fall back to
     * starting the cache service with intents while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop so its result never redraws a stopped screen.
     */
    private PlaylistCacheSyncTask cacheTask;
    /**
     * Negative positions, such as a row that has no adapter position any more, are ignored before
     * playback starts.
     */
    @Override
    public final void onItemClick(int sound_id) {
        if (sound_id < 0)
            return;
        playTrack(sound_id);

        // Analytics
        getSoundboardEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269608");
    }

    /**
     * Builds the long-press menu for a row. Each action uses its group id (1 ringtone, 2
     * notification, 3 alarm, 4 share) and the row position as item id, which onContextItemSelected
     * uses to find the track. An invalid position leaves the menu empty, and the ringtone entry is
     * offered only where isPhoneDevice is true.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text shown as the track title, saved under StatusText and restored in onCreate.
     */
    private String statusText;
    /**
     * -1 means not resolved yet; onCreate fills it from ThemeHelper, and the share text falls back
     * to the theme name derived from it.
     */
    int themeColor = -1;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the track-info dialog shows: showTrackInfo or the asset-error
     * path fill them, onSaveInstanceState saves them, and onPrepareDialog copies them into the
     * views.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A set-as-sound request waiting on a permission: the group id (1 ringtone, 2 notification, 3
     * alarm) doubles as the permission request code, and the item id is the row position. Both are
     * -1 when nothing is pending and are reset together after each outcome.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    /**
     * Track whose info is being fetched; it is saved as a parcelable so the fetch starts again
     * when the progress dialog is prepared after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so cancelling the progress dialog or destroying the screen can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile because it may be written off the main thread; isNewHtml compares stream URIs
     * against it, and it is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list needs expanding by the playlist manager; it selects the
     * load and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs only when the screen is recreated
     * for a configuration change, and cleared in onPause; onDestroy and onUserLeaveHint leave
     * playback running while it is true.
     */
    private boolean configChanging;
    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;

    /**
     * Exists only while the options menu was built with needRefresh true; null otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the spinner should start as soon as the refresh item exists; it is saved across
     * recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action is shown; only expandable playlists set it.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;

    /**
     * May be replaced by the service's own instance in playerConnection, so the list rows and the
     * service then share one object.
     */
    private Playlist playlist;
    private PlaylistHolder playlistHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached view; cleared in playTrack and onStop so the next setTrackTitle looks it up again.
     */
    private TextView trackTitleView;
    private int swatchColor;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so quick repeat-mode changes replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceStarting
     * marks a bind already requested, and together they keep onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Feature switches for the row menu; onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    /**
     * Current phase of the elapsed-time blink; the blink task flips it on each run.
     */
    private boolean timeBlinkOn = false;
    private BlinkTimer blinkTask;
    private final Handler handler = new Handler();
    /**
     * Display rotation when the screen was created; onPause stops playback only when the rotation
     * is unchanged, so turning the device keeps the audio going.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; it is played once and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;

    private static boolean showIntro = true;

    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Each run of the blink task toggles the elapsed-time view between visible and invisible;
     * until that view has been looked up a run does nothing.
     */
    public Audio269608() {
    	blinkTask = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(
						timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
					timeBlinkOn = !timeBlinkOn;
				}
			}
    		
    	});
    }

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself through the seek bar only while the service reports playing, so the
            // loop ends on its own at pause or stop. A position of -1 shows 0:00 as the elapsed
            // time.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, whichever of album, artist and year are
     * present follow in parentheses: title T, no album, artist A and year Y give "T (A, Y)"; a
     * remote item then gets its URI appended after a space. Without a title only the URI is used.
     * The result is always wrapped in the listening_to string, with an empty argument for a null
     * item.
     */
    private String describeTrack(AudioItem item) {
        String safeItemTitle = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;

                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);

                boolean isDescriptionVisible = hasAlbum || hasArtist || hasYear;
                if (isDescriptionVisible) {
                    safeItemTitle = itemTitle;

                    safeItemTitle += " (";
                    if (hasAlbum) {
                        safeItemTitle += itemAlbum;
                        if (hasArtist) {
                            safeItemTitle += ", " + itemArtist;
                        }
                        if (hasYear) {
                            safeItemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasArtist) {
                        safeItemTitle += itemArtist;
                        if (hasYear) {
                            safeItemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasYear) {
                        safeItemTitle += itemYear;
                    }
                    safeItemTitle += ")";
                }
                else {
                    safeItemTitle = itemTitle;
                }

                if (item.isRemote()) {
                    if (safeItemTitle.length() > 0) {
                        safeItemTitle += " ";
                    }
                    safeItemTitle += item.uri;
                }
            }
            else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    safeItemTitle = item.uri;
                }
            }
        }
        String message = getString(R.string.listening_to, safeItemTitle);
        return message;
    }

    /**
     * Stores the request, then asks for external-storage write permission if it is missing, first
     * showing a rationale dialog when the system suggests one. The group id is the request code,
     * so onRequestPermissionsResult can tell ringtone, notification and alarm apart. With the
     * permission already held, the sound is set at once and the pending ids are cleared.
     */
    private void setAsSoundAfterPermission(int id, int item_id) {
        pendingGroupId = id;
        pendingItemId = item_id;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingGroupId holds the id stored above, unless another
                                    // request replaced it while the dialog was open.
                                    ActivityCompat.requestPermissions(
                                        Audio269608.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingGroupId);
                                    break;
                                // Any button other than OK drops the pending request, as does
                                // cancelling the dialog below.
                                default:
                                    pendingGroupId = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGroupId = -1;
                            pendingItemId = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    id);
            }
        }
        else {
            // Group ids other than 1, 2 and 3 set nothing but still clear the pending request.
            switch (id) {
                case 1:
                    setAsSound(item_id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(item_id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(item_id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * the caller accepts; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
            "com.dranenix.voicesofmlbb.Audio269608.PlaylistManager.action.LOAD",
            null, this, Audio269608_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269608_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Fills the track-info fields and opens the info dialog on the main thread through the
     * handler, since the result may arrive from a task's thread. The task and pending item are
     * cleared at once, so a state save before the post runs does not start the fetch again.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Closes the progress dialog before the info dialog opens.
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");

                    // DownloadResult.empty() marks a result without stream data and is compared by
                    // reference; then only the item title is used and the stream section stays
                    // empty.
                    if (result != null && result != DownloadResult.empty()) {

                        // From stream data
                        String title = result.getSongTitle();
                        // Example: item title "Radio" and song title "Song" give "Radio", a blank
                        // line, then "Song"; an empty song title leaves just "Radio".
                        if (title.length() > 0) {
                            title = item.title + newline + newline + title;
                        }
                        else {
                            title = item.title;
                        }

                        // Any non-zero status counts as online.
                        int status = (result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoTitle = title;
                        trackInfoShoutcast =
                            getString(status) + newline +
                            currentListeners + newline +
                            peakListeners + newline +
                            maxListeners + newline +
                            bitrate;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // From AudioItem
                    trackInfoArtist = "";
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only the description comes from the item.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    // Makes onPrepareDialog fill the views, and is saved so the dialog can be
                    // rebuilt after recreation.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, then writes it to shared preferences under
     * REPEAT_MODE, which getRepeatMode reads first, so the choice outlasts this screen; commit
     * writes synchronously. A null or empty message makes the change silent, which the
     * options-menu path uses.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity",
            MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message == null || message.length() <= 0) {
            message = null;
        }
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

    /**
     * Both buttons share one listener, which tells them apart by which: BUTTON_POSITIVE for OK and
     * BUTTON_NEGATIVE for Cancel. The cancel listener covers dismissal by the back key.
     */
    private void showChoiceDialog(String prompt,
                                DialogInterface.OnClickListener options_listener,
                                DialogInterface.OnCancelListener cancel_listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, options_listener)
            .setNegativeButton(android.R.string.cancel, options_listener)
            .setOnCancelListener(cancel_listener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * True for any non-null string that differs from lastBadHtml, so while lastBadHtml is null
     * every non-null string counts as new. A null argument gives false.
     */
    private boolean isNewHtml(String html) {
        if (html == null) {
            return false;
        }
        if (!html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * From API level M, changing system sounds needs the write-settings grant, which only the
     * system settings screen can give; OK opens that screen for this package with request code 50,
     * and onActivityResult resumes the stored request. Cancel or dismissal clears it.
     */
    private void requestWriteSettingsPermission(int id, final int item_id) {
        pendingGroupId = id;
        pendingItemId = item_id;
        showChoiceDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingGroupId = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingGroupId = -1;
                    pendingItemId = -1;
                }
            }
        );
    }

    /**
     * statusText is updated even when the view is missing, so a title set before layout is still
     * saved and restored.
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

    /**
     * The view is looked up lazily and the call does nothing while it cannot be found.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. When the service holds no
        // playlist, the new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches compares against the playlist field, not newPlaylist; when they match,
                // no index search is done and only the playback state is copied. A service holding
                // some other logical playlist is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    // We are not loading the playlist that's actually playing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // But we are loading the logical playlist that's playing.

                    // Try current track.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only while it still points at
                    // the item the service is playing; otherwise that item is looked up in the new
                    // playlist, first as a whole and then by URI alone. Example: the service is at
                    // index 4 and its row 4 is the playing item, so index 4 is applied to the new
                    // playlist; if its index were -1, indexOf would find where the item now sits.
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(
                                servicePlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {

                        AudioItem audioService_currentItem = audioService.getCurrentItem();
                        if (audioService_currentItem != null) {
                            // Try to find the selected item in the loaded playlist.
                            trackIndex = newPlaylist.indexOf(audioService_currentItem);
                            if (trackIndex == -1) {
                                // Try to find just the sound URI.
                                trackIndex = newPlaylist.indexOfUri(audioService_currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, including -1 when the item
                    // was not found, leaves the new playlist's own index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        // Found it, so set the new playlist to this index.
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Preserve the player type.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Now copy our playlist to the service's variable.
            audioService.setPlaylist(newPlaylist);
            // playerType 1 is set on every handover in this screen.
            audioService.playerType = 1;
        }
    }

    /**
     * Makes position current, hands the whole playlist to the service with auto-play off, and
     * sends the service's play action with TRACK_INDEX. Nothing happens if the adapter has no item
     * at that position or no service reference exists yet. The title view is dropped so it is
     * looked up again, and the same intent rebinds when the binding was released in onStop or
     * lost.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is set in onCreate, so it is present whenever a row can be clicked.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = ((PlaylistAdapter)adapter).getItem(position);
        }
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent svc = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                svc.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                startService(svc);
                trackTitleView = null;

                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(svc, playerConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * outcome is judged by canWriteSettings, not resultCode; on success the stored request goes on
     * to the storage permission check, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingGroupId != -1 && pendingItemId != -1) {
                    setAsSoundAfterPermission(pendingGroupId, pendingItemId);
                }
            }
            else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play starts the playlist's current index, or 0 without a playlist. Previous and next go to
     * the service only when it holds this playlist; otherwise they move this playlist's index
     * locally and redraw the list. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF, with a toast for each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int view_id = view.getId();
            if (view_id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent svc = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    svc.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                    svc.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(svc);

                    // Analytics
                    getSoundboardEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269608");
                }
                return;
            }
            else if (view_id == R.id.pause) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getPauseAction(),
				null, this, audioService.getClass());
                    startService(svc);
                }
                return;
            }
            else if (view_id == R.id.stop) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(),
				null, this, audioService.getClass());
                    startService(svc);
                }
                return;
            }
            else if (view_id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent svc = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(svc);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            else if (view_id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent svc = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(svc);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            else if (view_id == R.id.indicator_shuffle) {
                // The shuffle mode is not changed.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
                return;
            }
            else if (view_id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        // Repeating current track.
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, message);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        // Repeating all tracks.
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, message);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        // Not repeating tracks.
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, message);
                        break;
                    default:
                        break;
                }
                return;
            }
            return;
        }
    }

    /**
     * Dispatches a row-menu action; the item id is the row position set in
     * onCreateItemContextMenu, and -1 goes to the base class. Groups 1 to 3 check the
     * write-settings grant and then storage permission; 6 opens the progress dialog that starts a
     * track-info fetch; 11 downloads then plays, 12 only downloads, 13 cancels; 14 to 18 control
     * playback; 19 deletes the cached file. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int item_id = item.getItemId();
        if (item_id != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item_id);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            // onPrepareDialog for id 3 starts the fetch for pendingItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(1, item_id);
                        }
                        else {
                            requestWriteSettingsPermission(1, item_id);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(2, item_id);
                        }
                        else {
                            requestWriteSettingsPermission(2, item_id);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(3, item_id);
                        }
                        else {
                            requestWriteSettingsPermission(3, item_id);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(item_id);
                            if (shareItem != null) {
                                String message = describeTrack(shareItem);

                                if (message == null || message.length() == 0) {
                                    message =
                                        getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                {
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(item_id);
                        if (streamItem != null) {
                            if (streamItem.isCacheable()) {
                                if (!streamItem.type.isLiveStream()) {
                                    Intent playIntent;

                                    // Autoplay intent.

                                    int autoplayRequestCode =
                                        IdGenerator.nextId();

                                    // The play intent names the track, this playlist's id, the
                                    // manager's action prefix and the title, and carries a pending
                                    // load intent for the playlist file, so it can be fired later
                                    // without this screen.
                                    Playlist p = playlist;
                                    String description = streamItem.title;

                                    // Play action
                                    playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                                        null, Audio269608.this, AudioService.class);
                                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", item_id);
                                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

                                    if (p != null) {
                                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", p.id);
                                    }
                                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269608_PlaylistManager.getActionPrefix());
                                    if (description != null && !description.isEmpty()) {
                                        playIntent.putExtra(
                                            "com.dranenix.voicesofmlbb.extra.TITLE", description);
                                    }

                                    // Load intent.

                                    final String fileName = "Audio269608_playlist.json";
                                    Intent loadIntent = Audio269608_PlaylistManager.createLoadIntent(Audio269608.this, fileName);

                                    // Fresh request codes from IdGenerator keep these
                                    // PendingIntents apart: with flags 0, a PendingIntent for an
                                    // intent differing only in extras and sharing a request code
                                    // resolves to the existing one with its old extras.
                                    PendingIntent pendingLoadIntent = PendingIntent.getService(
                                        Audio269608.this, IdGenerator.nextId(), loadIntent, 0);

                                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                                    PendingIntent pendingAlarmIntent = PendingIntent.getService(
                                        Audio269608.this, autoplayRequestCode, playIntent, 0);

                                    // Start download.
                                    if (pendingAlarmIntent != null) {
                                        // The pending play intent goes with the download as its
                                        // auto-play intent; while the cache service is unbound the
                                        // same request goes out as a DOWNLOAD intent with AUTOPLAY
                                        // set.
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(
                                                streamItem.uri,
                                                false, true, pendingAlarmIntent);
                                        }
                                        else {
                                            Intent svc = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                            svc.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", streamItem.uri);
                                            svc.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                            svc.putExtra(
                                                "com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
                                                pendingAlarmIntent);
                                            startService(svc);
                                        }

                                        // Analytics
                                        getSoundboardEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.logEvent("Soundboard", "Play", "Audio269608");
                                    }
                                    else {
                                        // Reached only when getService returned null.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(item_id);
                        if (streamItem != null) {
                            if (streamItem.isCacheable()) {
                                if (!streamItem.type.isLiveStream()) {
                                    Intent svc;
                                    // Download without playing: through the bound cache service
                                    // when available, otherwise as a DOWNLOAD intent with AUTOPLAY
                                    // false.
                                    if (audioCacheService == null) {
                                        svc = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                        svc.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", streamItem.uri);
                                        svc.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                        startService(svc);
                                    }
                                    else {
                                        audioCacheService.download(streamItem.uri);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem streamItem = playlist.getItem(item_id);
                        if (streamItem != null) {
                            audioCacheService.cancelDownload(streamItem.uri);
                        }
                    }
                    break;
                }
                case 14: // Open track
                case 15: // Open track
                    playTrack(item_id);

                    // Analytics
                    getSoundboardEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269608");
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause here, and stop below, act only when the row is the service's
                        // current track in this same playlist; for any other row they do nothing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) == true &&
                            playlist.isCurrentIndex(item_id) == true) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent svc = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(svc);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) == true &&
                            playlist.isCurrentIndex(item_id) == true) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent svc = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(svc);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Restart: for the service's current row the service seeks to 0 and the
                        // row's cache progress goes back to 0; for any other row only the cache
                        // progress is reset, and only when the cache service is bound. Either
                        // reset redraws the list.
                        boolean updateList = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) == true &&
                            playlist.isCurrentIndex(item_id) == true) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // Reset cache status.
                            if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(playlist.getUri(item_id), 0);
                            }

                            updateList = true;
                        }
                        else if (audioCacheService != null) {
                            // Reset cache status.
                            audioCacheService.setCacheProgress(playlist.getUri(item_id), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            // Redraw list.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete file
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(item_id);
                        if (deleteItem != null) {
                            Intent svc;
                            // Deletion goes to the bound cache service, or out as a DELETE intent
                            // when it is unbound.
                            if (audioCacheService == null) {
                                svc = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", deleteItem.uri);
                                startService(svc);
                            }
                            else {
                                audioCacheService.deleteCache(deleteItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Groups this screen does not know go to the base class.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores the dialog, title and refresh state, then obtains the playlist.
     * If the manager service is idle, an expandable playlist is loaded from its saved file and a
     * fixed one is built at once from resource arrays; if the manager is busy, the result arrives
     * later through PlaylistManagerReceiver, registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269608_activity_title);
        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // Declares that adapter changes never alter the list's own size, so RecyclerView can skip
        // relayout when rows change.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            // The keys read here match those written in onSaveInstanceState.
            showingTrackInfo =
                savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            lastBadHtml =
                savedInstanceState.getString(
                    "LastBad7Html");
            // A saved pendingItem means a track-info fetch was running; trackInfoActive then
            // forces a fresh load below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(
                "GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString(
                "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
            "TrackInfoShoutcast");
            trackInfoDescription =
            savedInstanceState.getString(
                "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                "TrackInfoScrollY", 0);

            statusText =
                savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");

            needRefresh = savedInstanceState
                .getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track to auto-play; refreshList or playerConnection plays it once.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Reads as "the manager is neither loading nor expanding".
        if (!Audio269608_PlaylistManager.isLoadingOrExpanding(this) == true) {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio269608_track_types,
                    R.array.Audio269608_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Maximum age of 24 hours, or 0 while track info is shown or being fetched.
                long maxAge = (24 * 60 * 60 * 1000);
                if (showingTrackInfo == true || trackInfoActive == true) {
                    maxAge = 0;
                }
                // 24 * 60 * 60 * 1000 is 86,400,000 milliseconds.
                loadPlaylist(maxAge);
            }
            else {
                // A fixed playlist is built directly with a constant id, the current modes and
                // this class's name, and shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269608/playlist_35";
                expander = expander.addTracks(this,
                    R.array.Audio269608_track_files,
                    R.array.Audio269608_track_titles,
                    R.array.Audio269608_track_descriptions,
                    R.array.Audio269608_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                Playlist newPlaylist = expander.build();
                playlist = newPlaylist;
                refreshList();
            }
        }
        else {
            // It's either loading or expanding.
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed now; after recreation the values
                // restored above are kept.
                playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio269608_track_types,
                        R.array.Audio269608_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio269608_PlaylistManager.isExpanding(this) == true) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads.
        LinearLayout contentLayout;
        contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Kept for onPause, which compares rotations to tell a rotation from leaving the
            // screen.
            initialRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info in an inflated layout kept in trackInfoView, which onPrepareDialog
     * fills and onSaveInstanceState reads the scroll offset from. Dialog 3 is an indeterminate
     * progress dialog whose cancellation cancels the running info task. Other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                    });
                dialog = builder.create();
                break;
            case 3: // Getting track info
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed only when a task was running; removing it makes
                        // the next showDialog build a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /**
     * Share appears as an action only when showShareAction is set and is removed otherwise. The
     * refresh item is kept only when needRefresh is true; if the spinner was requested before the
     * menu existed, it starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        refreshMenuItem = null;
        if (needRefresh == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning == true) {
                startRefreshSpinner();
            }
        }
        else {
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Ads that load later go into the same content container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout;
        contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stops playback when the screen goes away for good; during a configuration change
     * configChanging is true and the audio keeps playing. Any track-info task is cancelled and the
     * service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (audioService != null) {
            if (configChanging == false) {
                if (audioService.isPlaying() == true) {
                    Intent svc = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(svc);
                }
            }
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share uses the service's now-playing text plus a remote URI while the service is active,
     * otherwise describeTrack of the playlist's current item, and falls back to the theme name.
     * The repeat items set the mode silently and count as handled only with a playlist. The two
     * shuffle items are not marked handled, so they fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode = null;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The visible row is saved first so refreshList can return to it when the expanded
                // playlist arrives.
                saveScrollPosition();
                expandPlaylist();

                // Analytics
                getSoundboardEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269608");
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // Example: now-playing text "Song" on a remote item at U gives the listening_to
                // text for "Song", a space, then U; the no_track placeholder is skipped, leaving
                // only the URI.
                if (audioService != null &&
                    audioService.isActive() == true) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                 }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem shareItem = playlist.getCurrentItem();

                    message = describeTrack(shareItem);
                }

                if (message == null || message.length() == 0) {
                    message =
                        getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry always answers that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle mode is not changed.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
        }
        return (handled == true ? handled : super.onOptionsItemSelected(item));
    }

    /**
     * Checks the repeat submenu entry matching getRepeatMode; any mode other than ALL_TRACKS or
     * ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem curItem = menu.findItem(R.id.repeat_mode);
        if (curItem != null) {
            SubMenu subMenu = curItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int idToCheck = R.id.repeat_mode_off;

                switch (mode) {
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                curItem = subMenu.findItem(idToCheck);
                if (curItem != null) {
                    curItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * While audio plays, playback is stopped unless the display rotation differs from the one seen
     * in onCreate, so leaving the screen stops the sound but a rotation does not. The list
     * position is saved, and configChanging is reset so a later destroy without a configuration
     * change stops audio.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying() == true) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    int currentRotation = display.getRotation();
                    if (initialRotation == currentRotation) {
                    Intent svc = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                        startService(svc);
                    }
                }
            }
        }

        saveScrollPosition();
        configChanging = false;
    }

    /**
     * For dialog 2 each section's heading, divider line and text are shown only when its field is
     * non-empty. For dialog 3 it starts the fetch for pendingItem: live streams go to
     * StreamInfoTask, assets to AssetTrackInfoTask, other tracks to StreamTrackInfoTask; without a
     * pending item the progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Track info
                // Nothing is filled unless the dialog is meant to be shown and its view was
                // inflated by onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    String text = null;

                    TextView titleTextView = null;
                    titleTextView = ((TextView) trackInfoView.findViewById(R.id.title_text));
                    if (titleTextView != null) {
                        text = trackInfoTitle;
                        // An empty or missing title falls back to the track_has_no_title text.
                        titleTextView.setText(text != null && text.length() > 0 ? text : getString(R.string.track_has_no_title));
                    }

                    View artistTextHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistTextLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTextHeading != null) {
                            artistTextHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistTextLine != null) {
                            artistTextLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistTextHeading != null) {
                            artistTextHeading.setVisibility(View.GONE);
                        }
                        if (artistTextLine != null) {
                            artistTextLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumTextHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumTextLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = ((TextView) trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTextHeading != null) {
                            albumTextHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumTextLine != null) {
                            albumTextLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumTextHeading != null) {
                            albumTextHeading.setVisibility(View.GONE);
                        }
                        if (albumTextLine != null) {
                            albumTextLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearTextHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearTextLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = ((TextView) trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTextHeading != null) {
                            yearTextHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearTextLine != null) {
                            yearTextLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearTextHeading != null) {
                            yearTextHeading.setVisibility(View.GONE);
                        }
                        if (yearTextLine != null) {
                            yearTextLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastTextHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTextHeading != null) {
                            shoutcastTextHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextLine != null) {
                            shoutcastTextLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastTextHeading != null) {
                            shoutcastTextHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastTextLine != null) {
                            shoutcastTextLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionTextHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionTextLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = ((TextView) trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTextHeading != null) {
                            descriptionTextHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextLine != null) {
                            descriptionTextLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollview = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                            if (scrollview != null) {
                                // Posted so the scroll runs after the description has been laid
                                // out; scrolling earlier would have no content height to move
                                // within.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionTextHeading != null) {
                            descriptionTextHeading.setVisibility(View.GONE);
                        }
                        if (descriptionTextLine != null) {
                            descriptionTextLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // Getting track info
                if (pendingItem != null) {
                    // A live stream URI equal to lastBadHtml is not fetched again; the dialog
                    // opens at once with an empty result, showing only the title and description.
                    if (pendingItem.type.isLiveStream()) {
                        AudioItem item = pendingItem;
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(
                                new Audio269608TrackDownloadListener(this, item)
                            );
                            // Kept in infoTask so cancelling the progress dialog can stop it.
                            infoTask = task;
                            task.execute(item.uri);

                        }
                        else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        AudioItem item = pendingItem;
                        pendingItem = item;
                        TrackInfoCallback callback =
                            new Audio269608TrackInfoLoadedCallback(this, item);

                        // The sound is one of the assets.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            infoTask = task;
                            try {
                                final String fileName = item.uri;
                                String newFilePathWrite = "";
                                // Asset path: with playlist folder "sounds" and file "a.mp3" it
                                // opens "sounds/a.mp3"; with no folder the file name is used as it
                                // is.
                                if (playlist != null && playlist.folder != null && !playlist.folder.equals("")) {
                                    newFilePathWrite = playlist.folder + "/" + fileName;
                                }
                                else {
                                    newFilePathWrite = fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(newFilePathWrite);
                                task.execute(afd);
                            }
                            catch (IOException e) {
                                // If the asset cannot be opened, the dialog still appears with the
                                // title alone, posted to the main thread after the progress dialog
                                // is removed.
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            // Show the title only, the file could not be read.
                                            trackInfoTitle =
                                                item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;

                                            removeDialog(3);

                                            showingTrackInfo = true;

                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        // Server stream.
                        else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed; posting defers that until this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The request code is the group id from setAsSoundAfterPermission, and the row comes from
     * pendingItemId because the result carries only permissions. An empty grant array, as when the
     * request is interrupted, counts as denied. The pending request is cleared on every path,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * Only expandable playlists are refreshed: an EXPANDED status leads to a new expansion and
     * SAVED to a load accepting a file up to 24 hours old; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable == true) {
            AdManager.refresh();
            PlaylistStatus status = Audio269608_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = (24 * 60 * 60 * 1000);
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Runs when the screen is recreated for a configuration change, after onPause has cleared the
     * flag and before onDestroy reads it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The info dialog's scroll offset is read from the live view only while it is shown; otherwise
     * no offset is written and onCreate falls back to 0. The other keys mirror those read in
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to SoundboardService with its START action; playerConnection then gets the playback
     * service from the binder. Each receiver is created and registered only if missing, and onStop
     * unregisters and nulls it, so each start registers each receiver once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service.
        if (serviceBound == false && serviceStarting == false) {
            serviceStarting = true;
            Intent svc = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START",
                null, this, SoundboardService.class);
            svc.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            // BIND_AUTO_CREATE creates the service if needed; the binding lasts until onStop
            // unbinds it.
            bindService(svc, playerConnection, BIND_AUTO_CREATE);
        }

        // Register for audio service receiver, if necessary.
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

        // Register the ringtone set receiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for Playlist Manager broadcasts, if necessary.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269608.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269608.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, since an expansion was asked
        // to save its result itself.
        if (playlistExpandable == true &&
            Audio269608_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        // Cancelled here so a scan finishing later does not redraw a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service.
        if (serviceBound == true) {
            unbindService(playerConnection);
            // serviceStarting is cleared together with serviceBound so the next onStart binds
            // again.
            serviceBound = false;
            serviceStarting = false;
        }
        // Unregister audio service receiver, if necessary.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
 
        // Unregister ringtone set receiver, if necessary.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and, for ringtones, the device is a phone; each failure shows a
     * toast and stops. Otherwise SetRingtoneService receives the item, the playlist's folder and
     * the RingtoneManager type.
     */
    private void setAsSound(int item_id, int type) {
        if (!isStorageMounted()) {
            // If external storage is not mounted,
            // we can't set a ringtone.
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(item_id)) {
                item = playlist.getItem(item_id);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                i.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                i.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                startService(i);
            }
            else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }
        }
        else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }
    }

    private boolean isPhoneDevice() {
        // Reports a phone when telephony gives a phone type other than NONE, and also when no
        // TelephonyManager is available.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private String soundTypeName(int type) {
        // Only the three RingtoneManager types are valid; any other value throws
        // IllegalArgumentException, and callers in this screen pass only those three.
        int id = 0;
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private static String getSoundboardEventName() {
        // Gives "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist with the fixed id, manual source, current modes and class name, and
     * sets it as the manager's current playlist before starting the EXPAND action. The resource
     * array ids say where the tracks are, and SAVE_AFTER_EXPANDING asks for the JSON file to be
     * written afterwards. The reply arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING,
     * both of which stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.dranenix.voicesofmlbb.Audio269608.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Audio269608_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269608/playlist_35";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio269608_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269608_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269608_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269608_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269608_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269608_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll row. With the service bound it handles auto-play: a requested track plays
     * if the service is stopped, or paused on another playlist, and autoPlayTrack is reset whether
     * or not it played.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(
                                        this,
                                        this, this, playlist,
                                        R.layout.audio_list_row_audio269608);
            recyclerView.setAdapter(adapter);
        }
        else {
            ((PlaylistAdapter)adapter).setPlaylist(playlist);
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds before ||, so this reads stopped OR (paused AND another playlist).
                // Example: paused on this same playlist gives false and nothing restarts.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without auto-play-first there is nothing more to do.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isSamePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The stored preference wins: readRepeatMode returns OFF when nothing was saved, so the
     * playlist and service fallbacks apply only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity",
            MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeString =
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // An unknown stored name makes valueOf throw IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return mode;
    }

    /**
     * getPreferences uses a file private to this activity class, so each soundboard screen keeps
     * its own listIndex; 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedScrollPosition =
                prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedScrollPosition);
            }
        }
    }
  
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 when no row is fully visible, such as for an empty list, and is stored as 0.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleIndex);
                    ed.commit();
                }
            }
        }
    }

    /**
     * Compares logical playlists only, so this is true whenever the service holds this screen's
     * playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(oldPlaylist)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Before API level M the write-settings grant comes with installation, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder is a ServiceBinder whose serviceReference yields the playback service. If the
        // service has no playlist or an empty one, this screen's playlist is handed over; if it
        // holds the same logical playlist, this screen adopts the service's instance so list and
        // service share it. Pending auto-play then runs without the stopped or paused checks used
        // in refreshList.
        @Override
        public void onServiceConnected(ComponentName cls, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    // We're not playing anything.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(oldPlaylist) == true) {
                        // The service already has this playlist; use its copy.

                        playlist = oldPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }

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
        // Only the flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName cls) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cls, IBinder binder) {
            // Points the cache service at the shared audio_cache.dat, then passes this screen's
            // own cache file name to mergeAndDelete.
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheBound = true;

            // Read cache state.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio269608_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName cls) {
            cacheBound = false;
            playlistHolder = null;
        }
    };

    /**
     * If the refresh item exists the spinner starts now and nothing stays pending; otherwise
     * refreshSpinning is set so onCreateOptionsMenu starts it once the item exists. Example:
     * called from onCreate before the menu is built, it only sets refreshSpinning to true.
     */
    private void startRefreshSpinner() {
        boolean refreshWhenActionReady = true;
        if (refreshMenuItem != null) {
            refreshWhenActionReady = false;
            MenuItemCompat.expandActionView(
                refreshMenuItem);
        }
        refreshSpinning = refreshWhenActionReady;
    }

    /**
     * Clears the pending request whether or not the item exists.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The playlist reaches the manager through its static current playlist, set before the SAVE
     * action starts, and goes to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.dranenix.voicesofmlbb.Audio269608.PlaylistManager.action.SAVE",
            null, this, Audio269608_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269608_playlist.json");
        Audio269608_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no swatch was found, keeping the previous colour.
     */
    @Override
    protected void onToolbarSwatchReady(int Swatch, int RequiredSwatch) {
        if (Swatch != -1) {
            swatchColor = Swatch;
        }
    }

    /**
     * Called when the user leaves the screen, for example with the home key; playback stops unless
     * a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (configChanging == false) {
                if (audioService.isPlaying() == true) {
                    Intent svc = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(svc);
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent screens come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
            .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        boolean isReachable = parentChecker.isReachable(this,
            "material");
        return isReachable;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269608_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void dismissTrackInfoProgress() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void updateTrackInfo() {
        removeDialog(2);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }
}
