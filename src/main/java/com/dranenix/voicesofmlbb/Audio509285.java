/*
 * Shows a soundboard list of audio tracks in a RecyclerView and drives a bound playback service
 * through intents sent with startService. It also handles long-press actions: setting a ringtone,
 * sharing, downloading to the cache, rewinding and showing track info. onCreate either builds the
 * playlist straight from array resources or asks a playlist manager service to load or expand it;
 * the outcome arrives as local broadcasts in PlaylistManagerReceiver, which swaps in the new
 * playlist and hands it to the service. onStart binds the service and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters, so the two callbacks must stay paired.
 * State shared across callbacks includes the playlist, the service reference, the pending
 * permission type and track index, and the track-info fields that survive recreation through the
 * saved-instance bundle.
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
 * The activity is its own button click listener, and refreshAdapter passes it to PlaylistAdapter
 * as both the item-click and the context-menu listener, so taps and long presses on rows come back
 * to onItemClick and onCreateItemContextMenu here.
 */
public class Audio509285 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Built while the activity is constructed, on the main thread, so work posted to it from
     * lookup callbacks (removeDialog, showDialog, field updates) runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Found lazily when the first POSITION_CHANGED broadcast arrives and set back to null in
     * onStop, so after a restart the view is looked up again from the current layout.
     */
    private SeekBar seekBar;
    /**
     * True while the track-info dialog (id 2) is open; it is saved and restored across recreation,
     * and onCreate uses it to force a playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Held only while refreshNeeded is true when the options menu is built; it is null otherwise,
     * which start/stopRefreshProgress check before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before the menu item existed; onCreateOptionsMenu
     * replays startRefreshProgress once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean progressPending;

    @SuppressWarnings("ConstantConditions")
    private static String getEventName() {
        // Lowercases the fixed label and adds the suffix, giving "soundboard_event"; the callers
        // in this class call it before logging an analytics event.
        return ("Soundboard".toLowerCase() + "_event");
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on
     * disk, the cache preferences and the service's playback state, and redraws the list if any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Outer activity read throughout doInBackground and onPostExecute; it must be set before
         * execute, since both methods dereference it without a null check.
         */
        Audio509285 activity;

        @Override
        protected final Object doInBackground(Object aObject[]) {
            // Becomes true on any write to a cache record; it is returned boxed as a Boolean and
            // decides in onPostExecute whether the adapter redraws.
            boolean cacheStateChanged = false;
            Playlist playlist = activity.playlist;

            // Reconciliation needs both a playlist and a bound cache service; with either missing
            // the task returns false and nothing is redrawn.
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Both preferences are read once per pass, so a change made during the loop takes
                // effect only on the next run.
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean cacheQueueEnabled = CachePreferences.isAutoDownloadEnabled();
                // With a bound playback service the pass also syncs the PLAYING, STREAMING and
                // PAUSED states; without one it only reconciles the downloaded flag.
                if (activity.audioService != null) {
                    boolean isOwnPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    // Only when the service is playing this same playlist does its current item
                    // count; otherwise AudioItem.empty() is used for the comparisons below.
                    if (isOwnPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on each item so that the cancel(true) in onStop ends the pass
                        // early; a partial pass still returns whatever changes were already made.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            // Items without a cache record are skipped here, though the
                            // current-track state below may still be written for them.
                            if (activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A record that claims "downloaded" is cleared when caching is
                                    // now off or the file is gone. For example, with caching
                                    // disabled and the file present, the flag is still set to
                                    // false.
                                    if (!(cachingEnabled && activity.isCachedFileExisting(cacheItem.fileName))) {
                                        activity.audioCacheService.markDownloaded(url, false);
                                        cacheStateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheStateChanged = true;
                                }
                                // The queue and playback checks read the state from the same
                                // cacheItem object fetched above.
                                CacheItem.CacheState cacheStateCurrent = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item is remote and not a live stream, since a live stream
                                // has no finite file to cache.
                                if (cacheQueueEnabled && cacheStateCurrent == CacheItem.CacheState.QUEUED) {
                                    if ((item.isRemote() && (!item.type.isLiveStream()))) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheStateCurrent == CacheItem.CacheState.PLAYING) || (cacheStateCurrent == CacheItem.CacheState.STREAMING)) {
                                    // Not the service playlist or not the current track
                                    if ((!isOwnPlaylist) || (!currentTrack)) {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                        cacheStateChanged = true;
                                    }
                                }
                            }
                            // The service's current track takes its state from the service:
                            // playing and streaming gives STREAMING, playing from a file gives
                            // PLAYING, and paused gives PAUSED.
                            if (isOwnPlaylist && currentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A current track that is neither playing nor paused, for
                                    // example stopped, keeps its record unchanged and does not
                                    // mark the pass as changed.
                                    continue;
                                }
                                activity.audioCacheService.setCacheStatus(url, newState);
                                cacheStateChanged = true;
                            }
                        }
                    }
                } else {
                    // Same walk as above, but without a service only the downloaded flag and the
                    // DOWNLOADED state are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        // Downloaded, caching on and file present is the
                                        // consistent case; continue skips the change flag, so an
                                        // all-consistent list returns false and no redraw happens.
                                        continue;
                                    }
                                    activity.audioCacheService.markDownloaded(url, false);
                                } else {
                                    // Records that are neither flagged downloaded nor in state
                                    // DOWNLOADED are left as they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileExisting(cacheItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the three writes above, so each
                                // reconciled record marks the pass as changed.
                                cacheStateChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Autoboxed to Boolean, which is the type onPostExecute casts the result back to.
            return(cacheStateChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object aObject) {
            // The list redraws only when the task was not cancelled, something changed and the
            // RecyclerView still exists; a cancelled pass leaves the screen as it was.
            if ((!isCancelled()) && ((Boolean) aObject).booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each receiver field is non-null only while that receiver is registered: onStart registers
     * when the field is null, and onStop unregisters it and sets it back to null, so a receiver is
     * never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken in onCreate; registrations through it stay within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a pass cannot redraw a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description area, saved with the instance and re-applied by a
     * post to the scroll view when dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2; they are written just before
     * showDialog(2) and saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; the progress dialog (id 3) reads it when prepared, and
     * it is saved as a Parcelable so a lookup can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile because it may be read from a thread other than the one that restores it;
     * hasNewErrorHtml compares a stream URI against it, and it is saved under the key
     * "LastBad7Html".
     */
    volatile String lastErrorHtml;
    /**
     * True when the track array resources describe a playlist that the playlist manager must load
     * or expand; in that case onRestart and onStop go through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready;
     * refreshAdapter and the service connection consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration change
     * before onDestroy, so onDestroy and onUserLeaveHint skip stopping playback. onPause sets it
     * back to false.
     */
    private boolean retainingInstance;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // A swatch of -1 means none was found, and the toolbar keeps its current color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * RecyclerView layout manager
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * -1 until onCreate resolves the theme color; the share fallbacks pass it to
     * ThemeHelper.getThemeName.
     */
    int accentColor = -1;

    /**
     * Contains files to be played
     */
    private Playlist playlist;

    /**
     * Task cleared when the cache service disconnects
     */
    private PlaylistHolder pendingPlaylistTask;

    /**
     * The permissions request type
     */
    private int permissionRequestType = -1;

    /**
     * The permissions track index
     */
    private int permissionTrackIndex = -1;

    /**
     * Playback mode preference
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Toast
     */
    private Toast toast = null;

    private int lastSystemUiFlags = -536870913;

    @SuppressWarnings("unused")
    private int defaultSystemUiFlags = -536870913;

    /**
     * Audio service
     */
    private AudioService audioService;

    /**
     * Whether the Activity is bound to the service
     */
    private boolean serviceBound = false;

    /**
     * Whether the Activity has a pending bind request
     */
    private boolean serviceBindRequested = false;

    /**
     * Cache service
     */
    private AudioCacheService audioCacheService;

    /**
     * Whether the Activity is bound to the cache service
     */
    private boolean cacheBound;

    /**
     * Info text view
     */
    private android.widget.TextView titleView;

    /**
     * Current info text
     */
    private String statusText;

    /**
     * Current time text view
     */
    private android.widget.TextView currentTimeView;

    /**
     * Whether menu for ringtone set is enabled
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * Whether menu for notification sound set is enabled
     */
    private boolean notificationMenuEnabled = true;

    /**
     * Whether menu for alarm sound set is enabled
     */
    private boolean alarmMenuEnabled = true;

    /**
     * Whether menu for 'share current selection' is enabled
     */
    private boolean shareMenuEnabled = false;

    /**
     * Whether share menu option is visible
     */
    private boolean shareOptionVisible = false;

    /**
     * Whether time indicator is visible
     */
    private boolean timeVisible = false;

    /**
     * A timer for the blinking "time" indicator
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run shows the time view when timeVisible is true and hides it otherwise, then
            // flips the flag, so successive runs alternate; nothing happens until the time view
            // has been found.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * The color used in the toolbar
     */
    private int toolbarColor;

    /**
     * The saved last rotation, compared in onPause to tell a rotation from leaving
     */
    private int lastRotation = -1;

    /**
     * Auto play this track
     */
    private int autoPlayTrack = -1;

    /**
     * Set the status text
     *
     * @param text The text
     */
    private void setStatusText(String text) {
        // The text is stored first so onSaveInstanceState keeps it even when the title view is not
        // in the layout yet; the view is looked up only on the first call after it was cleared.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Handler for selection of local ringtone set option from the context menu
     *
     * @param itemPosition Index in playlist of track to set as ringtone
     * @param ringtoneType Flag indicating the type of ringtone. Possible values:
     *                     {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION},
     *                     {@link RingtoneManager#TYPE_ALARM}
     */
    private void startSetRingtone(int itemPosition, int ringtoneType) {

        // Checks run in order: storage mounted, playlist present, valid index, item found, not a
        // live stream, and a phone capability check for the ringtone type only. Each failure shows
        // its own toast and starts nothing.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            String folder = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }
                if (item != null) {
                    // Check for live stream
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager constants, so callers must pass one of those.
                        Toast.makeText(Audio509285.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Check phone capability
                    if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio509285.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    folder = playlist.folder;
                    // The work is handed to SetRingtoneService with the item, the playlist folder
                    // and the type; the receiver registered in onStart listens for its
                    // RINGTONE_SET and ERROR actions.
                    Intent intent = new Intent(Audio509285.this, SetRingtoneService.class);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", folder);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(Audio509285.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio509285.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio509285.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Convenience method for getting a string describing the type of ringtone
     *
     * @param type The ringtone type
     * @return Returns the type description as a string
     */
    private String getRingtoneTypeName(int type) {
        String name;
        // Maps a RingtoneManager type to its display string; any other value throws
        // IllegalArgumentException instead of returning a default.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return (name);
    }

    /**
     * Handler for single tap
     *
     * @param itemPosition The position in the list
     */
    @Override
    public final void onItemClick(int itemPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; a real tap plays
        // the track and then logs a Play analytics event.
        if (itemPosition >= 0) {
            playTrack(itemPosition);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio509285");
        }
    }

    /**
     * Play the specified track
     *
     * @param index Index of track to be played
     */
    private void playTrack(int index) {
        // The playlist cursor moves even if no service is bound, so a later Play starts from this
        // index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter, so recyclerView must already be set (onCreate does
        // this), and the adapter is assumed to be a PlaylistAdapter.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist, player type 1 and auto-play off before the play
                // intent, so the TRACK_INDEX extra indexes into the right list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
                startService(intent);
                // Cleared so the next setStatusText looks the title view up again.
                titleView = null;
                // If the connection dropped, a bind with the same intent is requested;
                // serviceBindRequested keeps onStart from asking a second time.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Handle taps on the player buttons
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();

            // Play resends the service's play action for this playlist, starting from the
            // playlist's current index or 0 when there is no playlist; nothing happens until the
            // service is bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio509285");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is playing this playlist it moves to the previous track itself;
                // otherwise only the list cursor moves and the rows are redrawn to show it.
                if (isPlayingOwnPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio509285.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // Same split as Previous: the service advances if it owns this playlist, otherwise
                // the local cursor advances with reason MANUAL.
                if (isPlayingOwnPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio509285.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String msg;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Each tap steps the repeat mode through a cycle, OFF to ONE_TRACK to ALL_TRACKS
                // and back to OFF, and setRepeatMode saves it and shows the matching toast. For
                // example, from ONE_TRACK a tap gives ALL_TRACKS and "repeating all songs".
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Copies the service position into the seek bar and time label and reposts itself every 1000
     * ms only while the service is playing, so the loop ends by itself when playback stops or
     * pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means there is none; the bar is still given -1 (ProgressBar
                    // clamps it to its minimum) and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            String curTimeText = TimeFormatter.format(position);
                            currentTimeView.setText(curTimeText);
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
     * Interface definition for a callback to be invoked to allow for creation
     * of the context menu
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Menus are built only for valid rows. Each entry's item id is the row position and its
        // group id is the action, which is how onContextItemSelected decodes the choice.
        if ((playlist == null) || (!playlist.isValidIndex(position))) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in startSetRingtone; the
        // share entry appears only when shareMenuEnabled, which starts false.
        if (ringtoneMenuEnabled && isPhoneCapable()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handler for menu item selection
     *
     * @param item The menu item
     * @return true if the event was handled successfully; false otherwise
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the item's menu id
        int itemPosition = item.getItemId();

        // Items without a position id are passed to the base class.
        if (itemPosition != -1) {
            int groupId = item.getGroupId();
            // Dispatches on the action group; handled groups return true even when a guard below
            // skips the action, and unknown groups go to the base class.
            switch (groupId) {
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            // Storing the item before showDialog(3) matters: onPrepareDialog for
                            // id 3 reads pendingItem to start the lookup.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        // Download-then-play applies only to remote, non-live items. A
                        // PendingIntent that plays this track is handed to the cache service, to
                        // be run after the download.
                        if ((audioItem != null) && (audioItem.isRemote() && (!audioItem.type.isLiveStream()))) {
                            // Each PendingIntent gets a fresh request code, so a second track's
                            // intent cannot take over or overwrite the extras of one still
                            // waiting.
                            int requestId = IdGenerator.nextId();
                            final Playlist autoPlay = playlist;
                            final String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemPosition);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (autoPlay != null) {
                                // The playlist id and the manager's action prefix travel with the
                                // play request, and the load PendingIntent below re-reads the
                                // saved playlist file.
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", autoPlay.id);
                            }
                            String prefix = Audio509285_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", trackTitle);
                            }
                            Intent loadIntentLocal = Audio509285_PlaylistManager.buildLoadIntent(
                                    Audio509285.this, "Audio509285_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(Audio509285.this, IdGenerator.nextId(),
                                    loadIntentLocal, 0);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(Audio509285.this, requestId,
                                    playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise an explicit
                                // DOWNLOAD intent carries the URI, the auto-play flag and the play
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio509285");
                            } else {
                                Toast.makeText(Audio509285.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if ((playlist != null)) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        // Download only, without auto-play, under the same remote and not-live
                        // rule; cacheIntent stays null when the bound service was called directly,
                        // so no second request is sent.
                        if ((audioItem != null) && (audioItem.isRemote() && (!audioItem.type.isLiveStream()))) {
                            Intent cacheIntent = null;
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                                cacheIntent = null;
                            } else {
                                cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            }
                            if (cacheIntent != null) {
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound service; with no connection this choice does
                    // nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        final AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(itemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio509285");
                    break;
                }
                // Groups 1 to 3 are ringtone, notification and alarm. The write-settings
                // permission is checked first, and startRingtoneSet then checks storage, so a user
                // may see two permission steps in turn.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneSet(1, itemPosition);
                        } else {
                            requestWriteSettingsPermission(1, itemPosition);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneSet(2, itemPosition);
                        } else {
                            requestWriteSettingsPermission(2, itemPosition);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneSet(3, itemPosition);
                        } else {
                            requestWriteSettingsPermission(3, itemPosition);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(itemPosition);
                            if (itemToShare != null) {
                                // The share text is the formatted title with the listening-to
                                // wording; if it comes out empty, the theme name is used instead.
                                String selectionString = formatTrackTitle(itemToShare);
                                if (selectionString.length() == 0) {
                                    selectionString = getString(R.string.listening_to, ThemeHelper.getThemeName(Audio509285.this, accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, selectionString);
                            } else {
                                Toast.makeText(Audio509285.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio509285.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case 16: {
                    // Pause, stop and rewind act only when the service holds this playlist and the
                    // row is its current track; on any other row they do nothing.
                    if ((audioService != null) && (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        if (playlist.isCurrentIndex(itemPosition)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        if (playlist.isCurrentIndex(itemPosition)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 18: {
                    boolean refresh = false;
                    // Rewind on the current track seeks to 0 and resets its cache progress; on
                    // another row only the cache progress is reset, and only when the cache
                    // service is bound. Either way the list redraws.
                    if ((audioService != null) && (playlist != null)) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(itemPosition))) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String url = playlist.getUri(itemPosition);
                                audioCacheService.setCacheProgress(url, 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            String url = playlist.getUri(itemPosition);
                            audioCacheService.setCacheProgress(url, 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete from local cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            final String directUrl = audioItem.uri;
                            Intent cacheIntent = null;
                            // Deletes the cached copy directly through the bound service, or
                            // otherwise sends an explicit DELETE intent with the URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(directUrl);
                                cacheIntent = null;
                            } else {
                                String deleteAction = "com.dranenix.voicesofmlbb.AudioCache.action.DELETE";
                                final Context context = getApplicationContext();
                                cacheIntent = new Intent(deleteAction, null,
                                        context, AudioCacheService.class);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", directUrl);
                            }
                            if (cacheIntent != null) {
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return (true);
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the screen's title string resource.
        String pageTitle = getString(R.string.Audio509285_activity_title);
        return pageTitle;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Loads the layout that holds the recycler, title, seek bar, time and ad views that the
        // other methods look up by id.
        setContentView(R.layout.audio_main);
    }

    /**
     * Audio service broadcast receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback does not move this seek bar or list.
            if (!isPlayingOwnPlaylist()) {
                return;
            }
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                int newPlayerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so the playing, paused and stopped markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The max is reset from the service duration on every update, so the bar
                        // rescales when a new track with another length starts.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String curTimeText = TimeFormatter.format(seekPosition);
                        currentTimeView.setText(curTimeText);
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not currently used
            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
                // Not currently used
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text, which is also what onSaveInstanceState
                // keeps.
                String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * AudioCache service broadcast receiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * SetRingtone service broadcast receiver
     */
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
     * @see BroadcastReceiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio509285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether this screen owns the player is decided before the playlist field is
                // replaced, because the check compares the service list to the old local one; a
                // service with no playlist counts as owned.
                boolean ownPlayer = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                // The current repeat and shuffle modes are captured and copied onto the loaded
                // playlist so a reload does not reset them.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio509285_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // Hands the list to the service, keeping its current track, then redraws,
                    // saves, and hands the list to the service again with player type 1 if this
                    // screen owns the player.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (ownPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio509285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from the track
                // resources.
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio509285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, but without saving here, because
                // expandPlaylist already asked the manager to save after expanding; the refresh
                // spinner then stops.
                boolean ownPlayer = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio509285_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (ownPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshProgress();

            } else if ("com.dranenix.voicesofmlbb.Audio509285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dranenix.voicesofmlbb.Audio509285.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status name is parsed with valueOf, which throws for any name
                    // PlaylistStatus does not define; only ERROR_EXPANDING has an effect, stopping
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Set the ringtone, first requesting the storage permission if needed
     *
     * @param type  The request type (1 ringtone, 2 notification, 3 alarm)
     * @param sound The sound to set
     */
    private void startRingtoneSet(int type, int sound) {
        // Type and index are stored before any prompt, because onRequestPermissionsResult reads
        // them back; the type (1 to 3) doubles as the permission request code.
        permissionRequestType = type;
        permissionTrackIndex = sound;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, a confirm dialog comes first, and only OK goes
            // on to the system permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK asks for the permission, and the result comes back to
                        // onRequestPermissionsResult; Cancel or any other button clears the stored
                        // request.
                        final int DO_CONFIRM = DialogInterface.BUTTON_POSITIVE;
                        final int DO_CANCEL = DialogInterface.BUTTON_NEGATIVE;
                        switch (which) {
                            case DO_CONFIRM:
                                // The callback will handle continuing the process
                                ActivityCompat.requestPermissions(Audio509285.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestType);
                                break;
                            case DO_CANCEL:
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing with back or a touch outside also clears the request,
                                // so a stale index cannot be used later.
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            // Without a rationale the permission is requested straight away, using the type as the
            // request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // With storage granted, the type maps to a RingtoneManager constant: 1 to RINGTONE, 2 to
        // NOTIFICATION, 3 to ALARM. Other values do nothing.
        switch (type) {
            case 1:
                startSetRingtone(sound, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(sound, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(sound, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is done, so the pending fields go back to -1.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Request code for the system settings screen, matched in onActivityResult; it is kept apart
     * from the permission request codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Determine whether the app can write system settings
     *
     * @return <code>true</code> if the app can write system settings<br>
     * <code>false</code> otherwise
     */
    private boolean canWriteSettings() {
        // Before API 23 (M) the permission is granted at install and this returns true; from M on
        // Settings.System.canWrite decides.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return (canWrite);
    }

    /**
     * Start the Activity to request the system settings permission
     *
     * @param type  The request type
     * @param sound The sound to set
     */
    private void requestWriteSettingsPermission(int type, int sound) {
        // The type and index are stored so onActivityResult can resume, and OK opens the system
        // write-settings page for this package.
        permissionRequestType = type;
        permissionTrackIndex = sound;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
               new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        final int DO_CONFIRM = DialogInterface.BUTTON_POSITIVE;
                        final int DO_CANCEL = DialogInterface.BUTTON_NEGATIVE;
                        switch (which) {
                            case DO_CONFIRM:
                                Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestIntent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(requestIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DO_CANCEL:
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Get whether the device can make calls
     *
     * @return <code>true</code> if the device can make calls<br>
     * <code>false</code> otherwise
     */
    private boolean isPhoneCapable() {
        boolean isCapable;
        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE, as on a tablet with
        // Wi-Fi only, returns false, which hides the ringtone entry and blocks ringtone setting.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        isCapable = ((telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return (isCapable);
    }

    /**
     * Determine whether external storage is mounted for writing
     *
     * @return <code>true</code> if external storage is mounted<br>
     * <code>false</code> otherwise
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type set in startRingtoneSet; on a grant the saved
        // track index goes straight to startSetRingtone. An empty grantResults, as when the
        // request was interrupted, does nothing.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every code, including those passed to the base class, so one request never
        // resumes twice.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Callback for Activities which have exited
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings page: if writing is still not allowed the request is dropped.
        // Otherwise it resumes through startRingtoneSet, which may then ask for storage. For
        // example, alarm on row 4 goes through requestWriteSettingsPermission(3, 4), the settings
        // page, and then startRingtoneSet(3, 4).
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE: {
                if (!canWriteSettings()) {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                } else {
                    if ((permissionRequestType != -1) && (permissionTrackIndex != -1)) {
                        startRingtoneSet(permissionRequestType, permissionTrackIndex);
                    }
                }
                break;
            }
            default: {
                break;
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
        // The RecyclerView is looked up right after super.onCreate, so the layout must be in place
        // by then; the adapter is attached later by refreshAdapter.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio509285_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean startProgress = false;
        if (accentColor == -1) {
            accentColor = ThemeHelper.getThemeColor(Audio509285.this);
        }
        // Restores what onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track-info lookup was under way, which later forces a
            // fresh playlist load.
            startProgress = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for; refreshAdapter or the service connection plays the
            // given index once both are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is idle, the screen decides from the resources whether the playlist needs
        // loading. If it is busy, its broadcast will deliver the playlist instead.
        if (!Audio509285_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audio509285.this, R.array.Audio509285_track_types, R.array.Audio509285_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86,400,000 ms is 24 hours; a max age of 0 is used when a dialog was open or a
                // lookup was pending.
                final long maxAge = ((showingTrackInfo) || (startProgress)) ? 0L : 86400000L;
                startPlaylistLoad(maxAge);
            } else {
                // Not expandable: the playlist is built directly from the track arrays, with the
                // same id and modes that expandPlaylist uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio509285/playlist_80";
                expander = expander.addTracks(this, R.array.Audio509285_track_files,
                    R.array.Audio509285_track_titles, R.array.Audio509285_track_descriptions,
                    R.array.Audio509285_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                expander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                expander.repeatMode = repeatMode;
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // Only on a fresh start is expandability computed here; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio509285.this, R.array.Audio509285_track_types,
                        R.array.Audio509285_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If the manager is expanding, the spinner starts now, or is deferred until the menu
            // exists.
            if (Audio509285_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainerLayout);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is what onPause compares against to tell a rotation from
            // leaving the screen.
            lastRotation = display.getRotation();
        }
    }

    /**
     * Create a dialog
     *
     * @see Dialog
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info dialog and id 3 the progress dialog; other ids go to the base
        // class.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater infInfl = LayoutInflater.from(Audio509285.this);
                // A new view is inflated each time the dialog is built, and onPrepareDialog fills
                // it in.
                trackInfoView = infInfl.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(Audio509285.this))
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so the dialog is not reopened
                            // after recreation.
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
                ProgressDialog pd = new ProgressDialog(Audio509285.this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a lookup is running: the task is stopped, the
                        // item dropped and the dialog removed, so the next showDialog(3) builds it
                        // again.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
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
        return(dialog);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, then adds the URI for
     * remote items. For example, title "Intro", artist "Hero", year "2017", no album, local item
     * gives "Intro (Hero, 2017)". With no title, only the URI is used, or "" when there is none.
     */
    private String formatTrackTitle(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                result = trackTitle;
                String author = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasAuthor = ((author != null) && (author.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                boolean appendUri = audioItem.isRemote();
                if (hasAuthor || hasAlbum || hasYear) {
                    result = result + " (";
                    if (hasAuthor) {
                        result = result + author;
                        if (hasAlbum) {
                            result = result + ", " + album;
                        }
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasAlbum) {
                        result = result + album;
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasYear) {
                        result = result + year;
                    }
                    result = result + ")";
                }
                if (appendUri) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result += (audioItem.uri);
                }
            } else {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    result = audioItem.uri;
                }
            }
        }
        // The result is always wrapped in the listening-to string, so callers get the full
        // sentence rather than the bare title.
        String listeningToText = getString(R.string.listening_to, result);
        return listeningToText;
    }

    /**
     * Set an explicit menu for this Activity
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // Share is pinned to the toolbar with its icon only when shareOptionVisible; otherwise it
        // is removed from the menu.
        if (shareOptionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when the playlist comes from the manager; a spinner
        // requested earlier is started now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same container that onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handler for menu selection
     *
     * @param item The menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int itemId = item.getItemId();
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode repeatMode = null;
                // The repeat choices apply only when a playlist exists; passing null info saves
                // the mode without a toast.
                if (playlist != null) {
                    switch (itemId) {
                        case R.id.repeat_mode_all: {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        }
                        case R.id.repeat_mode_single: {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        }
                        case R.id.repeat_mode_off: {
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                        }
                    }
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            }

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = null;
                switch (itemId) {
                    case R.id.shuffle_mode_on: {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        break;
                    }
                    case R.id.shuffle_mode_off: {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        break;
                    }
                }
                break;
            }

            case R.id.share: {
                AudioItem audioItem = null;
                String tweetText = "";
                // When the service is active, the share text comes from its now-playing text
                // (unless it equals the no-track string), plus the URI for a remote item.
                // Otherwise it comes from this playlist's current item.
                if ((audioService != null) && (audioService.isActive())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        tweetText = getString(R.string.listening_to, nowPlayingText);
                    }
                    audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (tweetText.length() > 0) {
                            tweetText = tweetText + " ";
                        }
                        tweetText = tweetText + audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        audioItem = playlist.getCurrentItem();
                        tweetText = formatTrackTitle(audioItem);
                    }
                }
                // Empty text falls back to "listening to" plus the theme name, so the share sheet
                // always gets a sentence.
                if (tweetText.length() == 0) {
                    tweetText = getString(R.string.listening_to, ThemeHelper.getThemeName(Audio509285.this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, tweetText);
                startActivity(intent);
                consumed = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }

            case R.id.goto_current_track: {
                // This entry only shows a toast.
                Toast.makeText(Audio509285.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when the new playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio509285");
                consumed = true;
                break;
            }
        }
        // Items not handled here go to the base class.
        return (consumed || super.onOptionsItemSelected(item));
    }

    /**
     * Prepare a dialog before it is displayed
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each time the progress dialog is shown, a new lookup starts for pendingItem; the
            // lookup closes the dialog when it finishes.
            case 3: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Stream
                        if (hasNewErrorHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            Downloader.DownloadListener icyListener = new Audio509285TrackDownloadListener(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(icyListener);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoCallback infoListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A null TrackInfo (tags unreadable) leaves the tags empty.
                                final String title = info != null ? info.title : null;
                                final String album = info != null ? info.album : "";
                                final String artist = info != null ? info.artist : "";
                                final String year = info != null ? info.year : "";
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // A missing or empty tag title falls back to the
                                            // playlist title.
                                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are read through a file descriptor opened at folder + "/" +
                        // uri, or at uri alone when the folder is empty.
                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                            metadataTask = assetTask;
                            try {
                                String path = audioItem.uri;
                                String folder = playlist.folder;
                                if ((folder != null) && (!"".equals(folder))) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Anything else is read from its URI in the background.
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(infoListener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With nothing to look up, the removal is posted so it runs after the current
                    // showDialog call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            case 2: {
                // Filled only while the dialog is marked showing; an empty title shows the
                // no-title string.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream stats, description) is shown with
                    // its heading and line only when its text is non-empty; otherwise all three
                    // views are GONE.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Scrolling is posted so it runs after the text is laid out; an
                                // immediate scrollTo on an unmeasured view would have no room to
                                // scroll.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Returns true only for a non-null argument that differs from lastErrorHtml; a null argument
     * or an equal value gives false. It does not store anything.
     */
    private boolean hasNewErrorHtml(String html) {
        boolean has404 = false;
        if (html != null) {
            if (!html.equals(lastErrorHtml)) {
               has404 = true;
            }
        }
        return has404;
    }

    /**
     * Whether a cached copy exists on disk for the given cache path
     */
    private boolean isCachedFileExisting(String path) {
        // False when the cache service is unbound or the path is null or empty; otherwise it
        // checks the disk at the service's local path. It is called from the background sync task.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    void showTrackInfo(final AudioItem item, final DownloadResult info) {
        // Lookup state is cleared at once, and all view work is posted to the main thread.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // Only a real result fills in the stats. For example, title "Radio" with song
                    // "Song" gives "Radio", two line breaks and "Song", followed by lines for
                    // online status, listeners, peak, max and bitrate.
                    if ((info != null) && (info != DownloadResult.empty())) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = ((info.getSongTitle().length() > 0)) ? (item.title + newline + newline + info.getSongTitle()) : item.title;
                        // A status of 0 reads as offline; any other value reads as online.
                        String status = getString((info.status) != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText = (status + newline)
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Stream results carry no artist, album or year, so those sections are cleared
                    // and hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Gracefully clean up the Activity
     */
    @Override
    public void onDestroy() {
        // Playback is stopped when the activity is really going away; a retained configuration
        // change keeps it playing. The lookup is cancelled and the service reference dropped
        // either way.
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stop playback when the Activity goes away without a rotation
     */
    @Override
    public void onPause() {
        // While playing, the current rotation is compared with the one at creation. The same
        // rotation means the screen is being left, so playback stops; a different rotation is a
        // turn, so it continues. For example, created at ROTATION_0 and paused at ROTATION_90
        // keeps playing.
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (lastRotation == rotation) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
            }
        }

        // The scroll position is saved on every pause, so restoreScrollPosition returns to it.
        saveScrollPosition();

        // Cleared here so only a retain call after this pause protects onDestroy.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving by the home button stops playback, unless a configuration change is retaining
        // the instance.
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
        }
    }


    /**
     * Return any non-configuration instance data to be retained
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming destroy as a configuration change.
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Prepare for menu display
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the repeat submenu entry for the current mode; any mode other than ONE_TRACK and
        // ALL_TRACKS ticks Off.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuResId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuResId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                MenuItem subItem = subMenu.findItem(menuResId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * Reload or re-expand the playlist when the Activity restarts
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a screen whose playlist comes from the manager: EXPANDED status expands
        // again, and SAVED status reloads the file with the 24-hour max age. Other statuses leave
        // the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio509285_PlaylistManager.readStatus(Audio509285.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Save instance data so that it can be restored if this Activity is later recreated
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys match those read in onCreate; the scroll offset is taken from the live view only
        // while the info dialog is showing.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Bind to the service and register the broadcast receivers
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read on every start.
        playbackMode = PodcastPreferences.getPlayerType(Audio509285.this);

        // Binds only when neither bound nor pending, so a start during a slow connection does not
        // bind twice; the START action asks for player type 1.
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent strtService = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, Audio509285.this, SoundboardService.class);
            strtService.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(strtService, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver handles state, position, now-playing, track and error broadcasts
        // from the playback service.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Add the intent filter for watching for loaded playlist file
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio509285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio509285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio509285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio509285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio509285.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Stop the Activity
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not saving or expanding, so its own write
        // is not overlapped.
        if (playlistExpandable) {
            if (!Audio509285_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are dropped and looked up again on the next use; the spinner stops so it
        // does not stay visible after the screen returns.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Save a reference to the Audio service when an instance is created
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; this assumes the service returns a
            // ServiceBinder.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) (binder.serviceReference.get());
            serviceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with an empty or missing playlist takes this one. If it holds the same
                // playlist, its copy is adopted instead, so its current index and state carry
                // over, and the adapter switches to it.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // The service has a playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service has a saved playlist, use that
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A requested track is played once, then the request is cleared; otherwise a
                // pending auto-play starts at track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Save a reference to the AudioCache service when an instance is created
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is told which data file to use and merges this screen's older data
            // file into it.
            audioCacheService = (AudioCacheService) (binder.serviceReference.get());
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio509285_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The pending playlist task is dropped when the cache service goes away.
            pendingPlaylistTask = null;
        }
    };

    /**
     * Get the current shuffle mode
     * @return
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        // Next which playlist is current
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return(shuffleMode);
    }

    /**
     * Get the current repeat mode
     * @return
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference comes first. loadRepeatModePref returns non-null whenever
        // preferences are available, so the playlist, then the service, then OFF are used only
        // when they are not.
        Playlist.RepeatMode repeatMode = null;

        // First check if saved
        if (repeatMode == null) {
            repeatMode = loadRepeatModePref();
        }

        // Next which playlist is current
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return(repeatMode);
    }

    /**
     * Load the saved repeat mode, or return null
     * if the preferences are not available
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        // Reads the saved name, defaulting to OFF; valueOf throws if the stored name is not a
        // RepeatMode.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity",
               Context.MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeText = preferences.getString("REPEAT_MODE",
                  Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
        }

        return(repeatMode);
    }

    /**
     * Set the current repeat mode
     * @param repeatMode The repeat mode to set
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String info) {
        // Applies the mode to the service and the playlist and saves it with a synchronous commit;
        // repeatMode must be non-null because name() is called on it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity",
                       Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String repeatModeText = repeatMode.name();
                editor.putString("REPEAT_MODE", repeatModeText);
                editor.commit();
            }
        }
        if ((info != null) && (info.length() > 0)) {
            if (info != null) {
                if (info.length() > 0) {
                    // One Toast is reused, so quick repeated taps replace its text instead of
                    // queuing toasts.
                    if (toast == null) {
                        toast = Toast.makeText(Audio509285.this, "", Toast.LENGTH_SHORT);
                    }
                    if (toast != null) {
                        toast.setText(info);
                        toast.show();
                    }
                }
            }
        }
    }

    /**
     * Shows a one-off message dialog. OK and Cancel both report to okListener, which tells them
     * apart by the which argument; cancelListener covers back presses and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from an array resource.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    /**
     * @see AndromoActivity
     */
    @Override
    protected boolean isParentReachable() {
        // Whether the parent can be reached is decided by the shared static checker.
        return (sParentChecker.isReachable(this, "material"));
    }
    /**
     * True when the playlist comes from the manager; only then does the options menu keep the
     * refresh item.
     */
    private boolean refreshNeeded;

    /**
     * Start loading the saved playlist file
     */
    private void startPlaylistLoad(long maxAgeInMillisecs) {
        // Asks the manager to read the playlist file if it is younger than the given age;
        // PlaylistManagerReceiver handles the outcome (loaded, not loaded or error).
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio509285.PlaylistManager.action.LOAD", null,
              this, Audio509285_PlaylistManager.class);
        String filename = "Audio509285_playlist.json";
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Start or restart the progress indicator for playlist expansion
     */
    private void startRefreshProgress() {
        // With the refresh item present, its action view is expanded now; otherwise
        // progressPending is set so onCreateOptionsMenu starts it later.
        boolean needProgress = true;
        if (refreshMenuItem != null) {
            needProgress = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressPending = needProgress;
    }

    /**
     * Stop the progress indicator for playlist expansion
     */
    private void stopRefreshProgress() {
        // Collapses the spinner if present and clears any deferred start.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio509285.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio509285_PlaylistManager.class);
        // An empty playlist with the fixed id and the current modes becomes the manager's current
        // playlist, which the manager fills from the resource ids and the receiver later reads
        // back.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio509285/playlist_80";
        expander.source = Playlist.PlaylistSource.MANUAL;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist curPlaylist = expander.build();
        Audio509285_PlaylistManager.setCurrentPlaylist(curPlaylist);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509285_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509285_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509285_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509285_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio509285_playlist.json");
        // The manager saves the result itself, which is why the expanded branch of the receiver
        // does not call savePlaylist.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created on first use with this activity as all three listeners; after
        // that only its playlist is swapped, so the list keeps its adapter.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
               R.layout.audio_list_row_audio509285);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Scroll is restored on every refresh, so a reload returns to the saved row.
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            // A requested track plays only if the service is stopped, or paused on another
            // playlist, so it never interrupts this list's own paused track. The request is
            // dropped either way.
            if (autoPlayTrack >= 0) {
                boolean ownPlayer = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if ((audioService.isStopped())
                    || ((audioService.isPaused()) && (!ownPlayer))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play nothing more happens and the flag is not touched.
                if (!autoPlayPending) {
                    return;
                }
                boolean ownPlayer = (playlist.isSamePlaylist(audioService.getPlaylist()));
                if ((audioService.isStopped())
                    || ((audioService.isPaused()) && (!ownPlayer))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hand the given playlist to the audio service, keeping the service's current track
     * where the service already holds the same playlist
     */
    private void syncServicePlaylist(Playlist curPlaylist) {
        if ((audioService != null) && (curPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service playlist differs from the local one but has the same id, the
                // service's current track is located in the new list so playback position survives
                // a reload.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(curPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item there is the service's
                    // current item; otherwise the new list is searched by item, then by URI. For
                    // example, if the service plays a track at index 5 and the reloaded list has
                    // it at 3, the new current index becomes 3.
                    if ((currentIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem currentInController = audioService.getCurrentItem();
                        if (currentInController != null) {
                            currentIndex = curPlaylist.indexOf(currentInController);
                            if (currentIndex == -1) {
                                currentIndex = curPlaylist.indexOfUri(currentInController.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (curPlaylist.isValidIndex(currentIndex)) {
                        curPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied over, then the list is handed to the service,
                // including when the service had no playlist.
                curPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(curPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Save current playlist
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio509285.PlaylistManager.action.SAVE", null,
              this, Audio509285_PlaylistManager.class);
        String filename = "Audio509285_playlist.json";
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", filename);
        // The manager saves whatever playlist is its current one, so it is set before the SAVE
        // intent is sent.
        Audio509285_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, in this
            // activity's own preferences under "listIndex".
            int firstVisible2 = layoutManager.findFirstCompletelyVisibleItemPosition();
            int itemIndex = (firstVisible2 != RecyclerView.NO_POSITION) ? firstVisible2 : 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when nothing is saved.
            int itemIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    /**
     * Get whether we are playing the Playlist represented in this Activity
     *
     * @return <code>true</code> if we are playing this Playlist<br>
     * <code>false</code> otherwise
     */
    private boolean isPlayingOwnPlaylist() {
        // True only when a service is bound and holds a playlist with the same identity as this
        // screen's.
        boolean ownPlaylist = ((audioService != null) && (playlist != null)
            && (playlist.isSamePlaylist(audioService.getPlaylist())));
        return (ownPlaylist);
    }

    private boolean progressPendingUnused;

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        // Dropping the task and item keeps onSaveInstanceState from saving an item that would
        // restart a finished lookup.
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoViews() {
        // removeDialog discards the built dialog, so the next showDialog(2) runs onCreateDialog
        // again and inflates a new trackInfoView.
        removeDialog(2);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        // onPrepareDialog posts this offset to the scroll view, so 0 opens the description at its
        // top.
        trackInfoScrollY = 0;
    }
}
