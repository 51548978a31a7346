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

public class Audio269592 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for the managed-dialog API: showDialog with one of these leads to onCreateDialog
     * once per instance and to onPrepareDialog on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Permission request codes; each value is also the action code stored in pendingRequestCode
     * and passed to requestPermissions, so onRequestPermissionsResult can switch on it to pick the
     * sound type. The three values must stay distinct from one another.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult only acts on this value
     * and hands every other code to the superclass.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int ITEM_CONTEXT_RINGTONE = 1;
    /**
     * Each menu entry is added with one of these as its group id and the track index as its item
     * id, so onContextItemSelected reads the action from getGroupId and the track from getItemId.
     */
    private static final int ITEM_CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int ITEM_CONTEXT_ALARM_SOUND = 3;
    private static final int ITEM_CONTEXT_SHARE = 4;
    private static final int ITEM_CONTEXT_TRACK_INFO = 6;
    private static final int ITEM_CONTEXT_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_CONTEXT_CACHE_DOWNLOAD = 12;
    private static final int ITEM_CONTEXT_CACHE_CANCELDOWNLOAD = 13;
    private static final int ITEM_CONTEXT_CONTROL_PLAY = 14;
    private static final int ITEM_CONTEXT_CONTROL_PLAY_ALT = 15;
    private static final int ITEM_CONTEXT_CONTROL_PAUSE = 16;
    private static final int ITEM_CONTEXT_CONTROL_STOP = 17;
    private static final int ITEM_CONTEXT_RESET_POSITION = 18;
    private static final int ITEM_CONTEXT_CACHE_DELETECACHE = 19;

    private static boolean isEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text put in the track title view by setTrackTitle; saved under StatusText and shown
     * again in onCreate after recreation.
     */
    private String statusText;
    /**
     * Filled from the binder in playbackConnection and cleared in onDestroy; it stays null until
     * binding completes, which is why most callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled by cacheConnection; when audioCacheService is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with an intent instead of
     * calling it.
     */
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Running reconciliation task, if any; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description: captured from the live view in
     * onSaveInstanceState, reapplied in onPrepareDialog, and reset to 0 whenever fresh info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog, filled by setTrackInfo and saved in the instance
     * bundle so the dialog can be rebuilt with the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while a lookup runs, and saved in the bundle so a
     * recreated activity knows a lookup was pending.
     */
    AudioItem gettingTrackInfo;
    /**
     * Background task fetching track info; cancelled by the progress dialog's cancel listener and
     * in onDestroy, and cleared once results arrive.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Compared with an item URI by isNewErrorMessage and saved under LastBad7Html; declared
     * volatile, so a write from one thread is visible to reads on another.
     */
    volatile String lastErrorHtml;

    /**
     * True when the track resources describe a playlist the playlist manager must expand; it
     * decides between manager loading and direct building in onCreate, and gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are available;
     * playbackConnection and setupAdapter clear it after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Set during a configuration change by onRetainCustomNonConfigurationInstance and reset in
     * onPause; onDestroy and onUserLeaveHint leave playback running while it is true.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh entry of the options menu; null until onCreateOptionsMenu runs, or when the menu has
     * no refresh entry, in which case spinner requests are deferred through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts the spinner when it finds this flag, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; cleared by the dialog's OK button
     * and cancel listener and saved so a recreated activity can show it again.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the list and handed to the audio service; it is replaced wholesale when
     * the playlist manager reports a loaded or expanded list.
     */
    private Playlist playlist;
    private PlaylistHolder playlistLoader;
    /**
     * These view references are looked up lazily and dropped in onStop and playTrack, so the next
     * use finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * -1 means not yet read; onCreate fills it from ThemeHelper, and it picks the theme name used
     * as fallback share text.
     */
    int themeIndex = -1;
    /**
     * Action code and track index of a system-sound request waiting on a permission screen; -1 in
     * both means nothing is pending, and the cancel, deny and completion paths below reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Single toast reused by setRepeatMode, so repeated taps replace its text instead of queueing
     * a new toast each time.
     */
    private Toast toast = null;
    private int unsetColorA = -1 & ~(1 << 29);
    private int unsetColorB = -1 & ~(1 << 29);
    /**
     * serviceConnected follows the binding callbacks; bindRequested stops onStart from binding
     * again while a bind is already on its way, and onStop resets both after unbinding.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;

    // Options
    private boolean ringtoneAllowed = true;
    /**
     * Feature switches for the menus: each context-menu entry is added, and each handler acts,
     * only when its matching flag is set; shareAsAction moves the share entry onto the toolbar.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareAsAction = false;

    /**
     * Next visibility the blinker applies to the current-time view; it flips on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so work posted to it runs on that thread's looper; the
     * track-info code posts its dialog updates here.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation captured in onCreate; onPause compares it with the current rotation to tell a
     * rotation from leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Track to play on launch, read from the AutoPlayTrack extra; -1 means none. Whichever of
     * playbackConnection and setupAdapter first has both the service and the playlist plays it and
     * resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection to the playback service bound in onStart; on connection it reconciles this
     * screen's playlist with the one the service already holds and then runs any pending
     * auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder carries a reference to the service object; the cast assumes the bound
            // service hands out a ServiceBinder whose reference is an AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceConnected = true;
            hasPlayerControls();

            // Without both the playlist and the service there is nothing to reconcile; auto-play
            // is then left for setupAdapter.
            if (playlist == null || audioService == null) return;

            final Playlist currentPlaylist = audioService.getPlaylist();
            // A non-empty service playlist wins: if it is the same list, its instance is adopted
            // so index and playback state match the service; if it is a different list, the
            // service keeps it and nothing is handed over.
            if (currentPlaylist != null && currentPlaylist.size() != 0) {
                // Use the playlist the service is already playing
                if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Adopting the service's instance also swaps it into the adapter, so the rows
                    // show the service's current track.
                    playlist = currentPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(isCacheEnabled());
                    isCacheEnabled();
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
            } else {
                // An empty or missing service playlist is replaced with this screen's list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(isCacheEnabled());
            }
            isCacheEnabled();

            // A launch-requested track takes precedence over the generic track-0 auto-play, and
            // both markers are cleared so setupAdapter does not start playback a second time.
            if (autoPlayTrackIndex >= 0) {
                playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                pendingAutoPlay = false;
                return;
            }
            if (pendingAutoPlay) {
                playTrack(0);
                pendingAutoPlay = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceConnected = false;
        }
    };

    /**
     * Connection to the cache service; on connecting, it tells the service which data file to use
     * before merging the intermediate file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheConnected = true;

            // Let the cache service know what filename to use
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Merge the intermediate file into the current file
            audioCacheService.mergeAndDelete("Audio269592_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheConnected goes false so this screen stops treating the cache service as bound;
            // playlistLoader is dropped with it.
            cacheConnected = false;
            playlistLoader = null;
            isCacheEnabled();
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible; BlinkTimer decides when
     * the runs happen.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView == null) return;
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Polls the playback position once a second while the service is playing; it stops
     * rescheduling itself as soon as playback is not running, so it has to be posted again to
     * resume.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            // Without the seek bar this run ends and does not reschedule itself.
            if (seekBar == null) {
                hasPlayerControls();
                return;
            }
            final int position = audioService.getCurrentPosition();
            // -1 means the service has no position; the bar gets -1 and the label shows 0:00
            // instead of a formatted time.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Rescheduling goes through the seek bar's own message queue, with 1000 ms giving
                // one update per second.
                seekBar.postDelayed(Audio269592.this.progressRunnable, 1000L);
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Receives and handles broadcasts from the {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Broadcasts are ignored unless the service holds the same playlist as this screen.
            if (!isPlayingPlaylist()) return;

            // A state change refreshes every row, since the row views read their state from the
            // shared playlist.
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar may have been dropped in onStop, so it is looked up again from the
                // layout before use.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                // Update play-progress display
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is reset from the service's duration on each update, so the
                        // bar scale follows the current track.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                } else {
                    hasPlayerControls();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title and is kept in statusText, so it
                // survives recreation.
                final String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives broadcasts from {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives and handles responses (broadcasts) from the playlist-management
     * service when the playlist has been loaded, expanded or saved.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Reply to loadPlaylist; the loaded Playlist is taken from the manager's static slot,
            // not from the intent.
            if ("com.dranenix.voicesofmlbb.Audio269592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Only pass the new playlist to the audio service if it is
                // the one the audio service is currently playing.
                final boolean updateAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio269592.this.playlist));

                // Keep the user's repeat and shuffle mode selections
                final Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                // Replace the current playlist object with the loaded one
                final Playlist loadedPlaylist = Audio269592_PlaylistManager.getLoadedPlaylist();
                // An empty slot leaves the current list and the service untouched.
                if (loadedPlaylist != null) {
                    Audio269592.this.playlist = loadedPlaylist;
                    // The loaded list carries whatever modes were stored with it, so the modes
                    // read before replacement are written back onto it.
                    Audio269592.this.playlist.repeatMode = prevRepeatMode;
                    Audio269592.this.playlist.shuffleMode = prevShuffleMode;

                    // applyPlaylistToService tries to keep the service's current track; the later
                    // setPlaylist call hands the list over again only when updateAudioService was
                    // true.
                    applyPlaylistToService(Audio269592.this.playlist);

                    setupAdapter();

                    // The list is saved right after loading, now carrying the restored repeat and
                    // shuffle modes.
                    savePlaylist();

                    if (updateAudioService) {
                        audioService.setPlaylist(Audio269592.this.playlist);
                        audioService.playerType = 1;
                    }
                    hasPlaylistInfo();
                    hasPlayerControls();
                    isCacheEnabled();
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not found in cache -> request playlist expansion
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio269592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same check as for PLAYLIST_LOADED, made before the list is replaced.
                final boolean updateAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Audio269592.this.playlist));

                // Keep the user's repeat and shuffle mode selections
                final Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                // Replace the current playlist object with the expanded one
                final Playlist loadedPlaylist = Audio269592_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio269592.this.playlist = loadedPlaylist;
                    Audio269592.this.playlist.repeatMode = prevRepeatMode;
                    Audio269592.this.playlist.shuffleMode = prevShuffleMode;

                    applyPlaylistToService(Audio269592.this.playlist);

                    // No explicit save follows here: expandPlaylist already asked the manager to
                    // save after expanding.
                    setupAdapter();

                    if (updateAudioService) {
                        audioService.setPlaylist(Audio269592.this.playlist);
                        audioService.playerType = 1;
                    }
                    isCacheEnabled();
                }

                // The spinner started by expandPlaylist stops whether or not the slot held a list.
                stopRefreshSpinner();
            } else if ("com.dranenix.voicesofmlbb.Audio269592.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status arrives as the name of a PlaylistStatus constant; without it the
                // broadcast is ignored.
                final String statusExtra = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusExtra == null) return;

                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant, so the manager must send exact names.
                final PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                switch (status) {
                    // Only an expansion failure needs handling: it ends the spinner that
                    // expandPlaylist started.
                    case ERROR_EXPANDING: {
                        stopRefreshSpinner();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the "Listening to" text for the given audio item.
     *
     * @param audioItem The audio item to format
     * @return The share text
     */
    private String formatTrackLabel(final AudioItem audioItem) {

        // The label is the title, then a parenthesised, comma-joined list of the non-empty album,
        // artist and year in that order, then the URI for remote items. Example: title T, empty
        // album, artist Ar and year Y give T (Ar, Y); with album Al as well, T (Al, Ar, Y); with
        // none of the three, just T.
        String trackInfo = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                trackInfo = audioItem.title;

                final boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                final boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                final boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo += " (";
                    if (hasAlbum) {
                        trackInfo += audioItem.album;
                        if (hasArtist) {
                            trackInfo += ", " + audioItem.artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + audioItem.year;
                        }
                    } else {
                        if (hasArtist) {
                            trackInfo += audioItem.artist;
                            if (hasYear) {
                                trackInfo += ", " + audioItem.year;
                            }
                        } else {
                            if (hasYear) {
                                trackInfo += audioItem.year;
                            }
                        }
                    }
                    trackInfo += ")";
                }

                // Remote items also get their URI after a space, so shared text includes where the
                // stream lives.
                if (audioItem.isRemote()) {
                    if (trackInfo.length() > 0) trackInfo += " ";
                    trackInfo += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackInfo = audioItem.uri;
            }
        }

        // The result is wrapped in the listening_to string even when trackInfo is empty, as for a
        // null item.
        return getString(R.string.listening_to, trackInfo);
    }

    @Override
    public final void onItemClick(final int itemIndex) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (itemIndex < 0) return;

        playTrack(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269592");
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {

        // Add context menu (ringtone, notification sound, alarm, share)
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem audioItem = playlist.getItem(index);

            // A null item still gets a menu, with a generic header.
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Entries use the action as group id and the track index as item id; the ringtone
            // entry additionally requires a device with a phone radio.
            if (ringtoneAllowed && isPhoneCapable()) {
                contextMenu.add(ITEM_CONTEXT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(ITEM_CONTEXT_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(ITEM_CONTEXT_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(ITEM_CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269592_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker for this activity with the fixed argument
        // material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the result of the write-settings permission screen.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // If the user returned from the write-settings screen, retry
        // the pending operation once the permission has been granted.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Granting is judged by canWriteSettings, not by resultCode.
            if (canWriteSettings()) {
                // The pending action is retried only when both values are set;
                // requestStoragePermissionAndSet then continues with the storage-permission step.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Didn't get permission -> clear out the pending-request info
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View clickedView) {

        if (clickedView == null) return;

        final int viewId = clickedView.getId();

        // Play hands this screen's playlist to the service and starts at the playlist's current
        // track, or track 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService == null) return;
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            // The service is driven by action intents addressed to its own class, so the request
            // goes through startService even though the service is bound.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio269592");
        } else if (viewId == R.id.pause) {
            if (audioService == null) return;
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.stop) {
            if (audioService == null) return;
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.prev) {
            // When the service plays this list, the service moves tracks; otherwise only the local
            // cursor moves and the rows redraw to show it, or a toast reports that there is no
            // playlist.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle mode is not changed here
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
            // toast that names the new mode.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // The item id carries the track index set in onCreateItemContextMenu; -1 marks entries
        // that are not track actions, and those go to the superclass.
        final int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        // The group id carries the action.
        final int contextMenuItem = item.getGroupId();

        switch (contextMenuItem) {
            // System-sound actions: on API 23 and later the write-settings permission is needed
            // first and the storage permission second; requestWriteSettingsPermission remembers
            // the action and track so onActivityResult can resume them.
            case ITEM_CONTEXT_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_RINGTONE_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
                    }
                }
                break;
            }
            case ITEM_CONTEXT_NOTIFICATION_SOUND: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_NOTIFICATION_SOUND_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, index);
                    }
                }
                break;
            }
            case ITEM_CONTEXT_ALARM_SOUND: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_ALARM_SOUND_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, index);
                    }
                }
                break;
            }
            case ITEM_CONTEXT_TRACK_INFO: {
                // Track info is fetched indirectly: showing the progress dialog runs
                // onPrepareDialog, which starts a loader for gettingTrackInfo.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            case ITEM_CONTEXT_SHARE: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Build the message text from the audio item
                            String shareMessage = formatTrackLabel(audioItem);
                            // The theme name replaces the label only when the formatted text comes
                            // out empty.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
            }
            case ITEM_CONTEXT_CACHE_DOWNLOAD_AND_PLAY: {
                // Download the selected item to the cache and play it when done
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    // Only cacheable items that are not live streams can be downloaded; any other
                    // item is skipped without a message.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent and given to the cache
                        // service to play the track when done; a fresh request code from
                        // IdGenerator keeps it from being matched with an earlier PendingIntent
                        // for the same action and class.
                        final int intentRequestCode = IdGenerator.nextId();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The playlist id, the manager prefix and a PendingIntent that loads
                        // Audio269592_playlist.json travel with the play intent, so whoever fires
                        // it gets this playlist's identity and a ready-made load request.
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269592_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio269592_PlaylistManager.newLoadIntent(this, "Audio269592_playlist.json");
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        final PendingIntent intent = PendingIntent.getService(this, intentRequestCode, playIntent, 0);
                        if (intent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, intent);
                            } else { // Service isn't running -> use the Intent API to tell it to download & autoplay
                                final Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio269592");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case ITEM_CONTEXT_CACHE_DOWNLOAD: {
                // Download the selected item to the cache without playing it
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download is requested by intent with
                        // AUTOPLAY false; otherwise the bound service is asked to download
                        // directly.
                        if (audioCacheService == null) {
                            final Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case ITEM_CONTEXT_CACHE_CANCELDOWNLOAD: {
                // Cancelling needs the bound service; without it the request is dropped.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both play groups start the chosen track the same way a row tap does, and log the
            // same analytics event.
            case ITEM_CONTEXT_CONTROL_PLAY:
            case ITEM_CONTEXT_CONTROL_PLAY_ALT: {
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269592");
                break;
            }
            case ITEM_CONTEXT_CONTROL_PAUSE:
            case ITEM_CONTEXT_CONTROL_STOP: {
                // Only applies to the current track of the playing playlist
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    final Intent intent;
                    if (contextMenuItem == ITEM_CONTEXT_CONTROL_PAUSE) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    } else {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                    startService(intent);
                }
                break;
            }
            case ITEM_CONTEXT_RESET_POSITION: {
                // Move the track's playback position back to the start
                if (audioService != null && playlist != null) {
                    // changed records whether anything was reset, so the rows redraw only when
                    // needed. Example: a track that is not current, with the cache service bound,
                    // only has its cache progress set to 0; with no cache service nothing changes
                    // and no redraw happens.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case ITEM_CONTEXT_CACHE_DELETECACHE: {
                // Remove the selected item from the download cache
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) { // Service isn't running -> use the Intent API to tell it to delete the cache
                            final Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                // Unknown groups go to the superclass; every handled group returns true below,
                // even when its guard skipped the action.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The three receivers that onStart registers and onStop unregisters all use this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269592_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeIndex is read only while it is still -1.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeColor(this);
        }

        boolean trackInfoPending;

        // Restores track-info, status and refresh state written by onSaveInstanceState; the keys
        // must match those written there.
        if (savedInstanceState != null) {

            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-progress lookup counts as pending track info even if the dialog itself
            // was not showing.
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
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
                // The restored status text is shown again in the title view.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        final Intent launch = getIntent();
        if (launch != null) {
            // The AutoPlayTrack extra selects a track to start once the service and the playlist
            // are ready; -1 means none.
            autoPlayTrackIndex = launch.getIntExtra("AutoPlayTrack", -1);
            launch.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // While the playlist manager is already loading or expanding, its broadcast will deliver
        // the list, so no new request is made here.
        if (!Audio269592_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269592_track_types, R.array.Audio269592_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 86400000 ms, one day, unless a track-info dialog is showing or
                // pending, in which case 0 is passed.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Build the list directly from the resources
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id as expandPlaylist uses, so both ways of building the list give it one
                // identity.
                expander.id = "Audio269592/playlist_19";
                // The files, titles, descriptions and track types are read from four parallel
                // resource arrays; addTracks returns the expander that the next lines finish
                // configuring.
                final Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Audio269592_track_files, R.array.Audio269592_track_titles, R.array.Audio269592_track_descriptions, R.array.Audio269592_track_types);
                filledExpander.source = Playlist.PlaylistSource.MANUAL;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.className = getClass().getName();
                playlist = filledExpander.build();
                setupAdapter();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation both flags came
            // from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio269592_track_types, R.array.Audio269592_track_files);
            }
            // The spinner resumes only for an expansion in progress; a plain load shows none.
            if (Audio269592_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Baseline for the rotation check in onPause.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a later save does not ask for the
                // dialog to reopen.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the loader and forgets the item; removeDialog discards this
                // instance so the next show builds and prepares a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // With shareAsAction the share entry is shown on the toolbar with its icon; otherwise it
        // is removed from the menu.
        if (shareAsAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item is only present when the playlist can be refreshed
        if (needRefreshAction) {
            // Kept so the spinner can later be started or stopped on this entry.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (progressWhenReady) {
                startRefreshSpinner();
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

    @Override
    public void onDestroy() {

        // Playback stops when the activity goes away for good; during a configuration change
        // retainingInstance is true and playback continues.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        gettingTrackInfo = null;
        // Code paths in this class check audioService for null, so clearing it turns them into
        // no-ops for this instance.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                // Stop counts as handled even when there is no service to stop.
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes from the menu need a playlist and pass no status text, so unlike
                // the indicator button they show no toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // If there's a current track, use that for the message text.
                String message = "";
                // An active service describes what it plays: its now-playing text, skipped when
                // empty or equal to the no_track string, followed by the URI of a remote item;
                // otherwise the playlist's current track is formatted.
                if (audioService != null && audioService.isActive()) {
                    final String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, serviceTitle);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatTrackLabel(playlist.getCurrentItem());
                }

                // Falls back to the theme name when neither source produced text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so setupAdapter can return to it once the
                // expanded list arrives.
                saveListScroll();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269592");
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                break;
        }

        // Items that were not handled, including both shuffle entries, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when the activity is paused, unless the pause is
     * caused by a screen rotation.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Playback stops only while playing and only when the rotation matches the one from
        // onCreate. Example: onCreate saw rotation 0; leaving with the screen still at 0 stops
        // playback, while a pause during a turn to rotation 1 lets it continue.
        if (audioService != null && audioService.isPlaying()) {
            final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                final int displayRotationNow = display.getRotation();
                if (displayRotation == displayRotationNow) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        // The first fully visible row is saved on every pause so restoreListScroll can return to
        // it.
        saveListScroll();
        // Reset here so that a destroy without a configuration change stops playback.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing to fill when the dialog is not meant to be showing or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // Title, if any
            final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing title shows a placeholder text, while the other sections are hidden
                // instead.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Artist, if any
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown together when its field is
            // non-empty and set to GONE otherwise, so empty sections take no space.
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

            // Album, if any
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

            // Year, if any
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

            // Shoutcast status, if any
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // This section holds the multi-line status block that setTrackInfo builds from the
            // stream download result.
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

            // Description, if any
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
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
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Showing the progress dialog starts the lookup for gettingTrackInfo, choosing the
            // loader by item kind: live stream, asset file, or other URI.
            final AudioItem audioItem = gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream is queried only when its URI differs from lastErrorHtml;
                    // otherwise the info dialog opens at once with DownloadResult.empty(), which
                    // setTrackInfo treats as having no stream data.
                    if (isNewErrorMessage(audioItem.uri)) {
                        gettingTrackInfo = audioItem;
                        final Downloader.DownloadListener listener = new ShowTrackInfoDownloadListener(this, audioItem);
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoLoader = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    gettingTrackInfo = audioItem;
                    final TrackInfoCallback listener = new ShowTrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        // The audio item's URI is a file name in the assets
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoLoader = assetTask;
                        try {
                            final String fileName = audioItem.uri;
                            final String dir = playlist.folder;
                            // Assets in a playlist folder are opened as folder/name, and a null or
                            // empty folder leaves the name as is. Example: folder sounds and file
                            // a.mp3 give sounds/a.mp3.
                            final String location = dir != null && !"".equals(dir) ? dir + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(location)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup ends and the info dialog
                            // shows the item with no stream data; the call is posted rather than
                            // run inside onPrepareDialog.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Not a local file
                        final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        trackInfoLoader = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Sets the checked state of items in the repeat submenu.
     *
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set appropriate repeat-mode checkmark
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default check; ONE_TRACK and ALL_TRACKS select their own entries.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem repeatCheckableItem = repeatSubmenu.findItem(modeId);
                if (repeatCheckableItem != null) {
                    repeatCheckableItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the result of the storage permission request.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                // The request code equals the action code, so it picks the sound type, and the
                // track comes from pendingTrackIndex. Only a first grant result of
                // PERMISSION_GRANTED proceeds; an empty result array does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared for every request code, handled or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart.
        if (!playlistExpandable) return;

        AdManager.refresh();
        final PlaylistStatus currentStatus = Audio269592_PlaylistManager.readStatus(this);
        // An expanded list is expanded again and a saved one is reloaded with a one-day maximum
        // age; any other status leaves the list alone.
        if (currentStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (currentStatus == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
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
        // Runs during a configuration change before onDestroy, which lets onDestroy and
        // onUserLeaveHint tell a recreate from a real exit.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // GettingTrackInfo is only written while a lookup is running; onCreate treats its presence
        // as pending track info.
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        // The key LastBad7Html must match the one read in onCreate.
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // A second bind is not issued while the first has not connected; onStop resets both flags
        // after unbinding, so the next start binds again.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            // The bind goes to SoundboardService with the START action and player type 1;
            // playbackConnection casts what it receives to AudioService.
            Intent startSoundboardService = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            startSoundboardService.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(startSoundboardService, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receivers for service broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null; onStop
            // unregisters it and sets the field back to null, so every start registers once.
            final IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269592.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Don't save the playlist if it's already being saved or expanded.
        if (playlistExpandable && !Audio269592_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling lets the sync loop stop at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only after a completed connection; bindRequested is reset so the next
        // onStart binds again.
        if (serviceConnected) {
            unbindService(playbackConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        // Unregister the receivers for service broadcasts
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so they are looked up again when the activity returns.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int titleBackgroundColor, final int titleColor) {
        // -1 means no swatch colour; the last colour is kept.
        if (titleBackgroundColor != -1) {
            toolbarColor = titleBackgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the screen by user action stops playback, except while a configuration change is
        // retaining the instance.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    private void expandPlaylist() {

        // Sends the manager an EXPAND request built from the resource arrays and a template
        // Playlist with this screen's id and modes; the answer comes back as PLAYLIST_EXPANDED or
        // an ERROR broadcast.
        final Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269592.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269592_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Set all options
        expander.id = "Audio269592/playlist_19";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // Pass the playlist via static reference
        Audio269592_PlaylistManager.setLoadedPlaylist(expander.build());

        // The manager receives resource ids, not contents, plus the same JSON file name that load
        // and save use; SAVE_AFTER_EXPANDING asks it to write the result to that file.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269592_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269592_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269592_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269592_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269592_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The service expands the list and broadcasts the result
        startService(intent);
        // The spinner runs until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshSpinner();
    }

    private void loadPlaylist(final long maxAge) {
        // Asks the manager to read the saved JSON playlist, passing maxAge in milliseconds; the
        // answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call
        // expandPlaylist.
        final Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269592.PlaylistManager.action.LOAD", null, this, Audio269592_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269592_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void setupAdapter() {

        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as item-click and context-menu
        // listener; later calls swap the current playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269592));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll is restored from preferences every time the list is set.
        restoreListScroll();

        // Auto-play needs both the playlist and the service; otherwise playbackConnection handles
        // it when the service arrives.
        if (playlist == null || audioService == null) return;

        if (autoPlayTrackIndex >= 0) {
            final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play does not interrupt the service: it proceeds only if the service is
            // stopped, or paused on a different playlist. Example: paused on this same list, the
            // requested track is not played but the request is still cleared.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else {
            if (!pendingAutoPlay) return;
            final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
        }
        pendingAutoPlay = false;
    }

    /**
     * Hands the given playlist to the audio service, keeping the current
     * track when the service is playing an equivalent playlist.
     */
    private void applyPlaylistToService(final Playlist newPlaylist) {

        if (audioService == null || newPlaylist == null) return;

        final Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.prepare();
            // When the service's playlist does not match this screen's playlist field, the new
            // list is applied only if it is the same playlist by identity, and then the service's
            // current track is located in it.
            if (!oldPlaylist.matches(playlist)) {
                if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }

                // Look up the service's current track in the new playlist
                int trackIndex = oldPlaylist.getCurrentIndex();
                // The service's index is trusted only when it points at the item the service
                // reports as current; otherwise the item is looked up by equality, then by URI,
                // and -1 results if neither matches.
                if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    final AudioItem playingNow = audioService.getCurrentItem();
                    if (playingNow != null) {
                        trackIndex = newPlaylist.indexOf(playingNow);
                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOfUri(playingNow.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                // An index that is not valid in the new list leaves the new list's current index
                // unchanged.
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The playback state is copied so the new list reflects what the service is doing.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 1;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins; the playlist, the service and OFF are only consulted when
        // loadSavedRepeatMode returns null.
        Playlist.RepeatMode repeatModeToUse = loadSavedRepeatMode();
        if (repeatModeToUse == null) {
            if (playlist != null) {
                repeatModeToUse = playlist.repeatMode;
            } else if (audioService != null) {
                repeatModeToUse = audioService.getRepeatMode();
            } else {
                repeatModeToUse = Playlist.RepeatMode.OFF;
            }
        }

        return repeatModeToUse;
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, final String statusMessage) {

        // The mode is applied to the service and the playlist and then saved, so getRepeatMode
        // returns it on later starts.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the selection so it is used next time
        final SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the method returns.
                editor.commit();
            }
        }

        // Show the status message
        if (statusMessage != null && statusMessage.length() > 0) {
            if (statusMessage != null && statusMessage.length() > 0) {
                // The toast is created once and only its text is replaced, so quick successive
                // taps update one toast.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(statusMessage);
                    toast.show();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleModeToUse = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleModeToUse == null) {
            if (playlist != null) {
                shuffleModeToUse = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleModeToUse = audioService.getShuffleMode();
            } else {
                shuffleModeToUse = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleModeToUse;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        // Defaults to OFF when nothing is saved; valueOf throws IllegalArgumentException if the
        // stored text is not a RepeatMode name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings check, so the permission counts as
        // granted.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Shows the given text as the status text.
     */
    private void setTrackTitle(final String title) {

        // Stored before the view lookup, so onSaveInstanceState keeps the text even when the view
        // is not found.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts playing the track at the given index.
     */
    private void playTrack(final int index) {

        // Set the playlist's current track
        if (playlist != null) {
            // The index is set on the playlist before the service check, so the cursor moves even
            // without a service.
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; an index with no item there ends the call.
        final AudioItem currentAudioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (currentAudioItem == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        // The service receives the whole list and the index, with autoplay turned off.
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
        startService(intent);

        // Forces setTrackTitle to look the title view up again on its next call.
        trackTitleView = null;

        // When the connection has been lost, the same play intent is used to bind again.
        if (!serviceConnected) {
            bindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void setAsSystemSound(final int index, final int type) {

        // If external storage isn't mounted, we can't proceed.
        if (isExternalStorageMounted()) {
            // Checks run in order: external storage mounted, a playlist, a valid index, not a live
            // stream, and a phone radio for ringtones; each failure shows its own toast.
            if (playlist != null) {
                final AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The write itself is left to SetRingtoneService, which gets the item,
                            // the playlist folder and the sound type; its outcome arrives as a
                            // local broadcast for SetRingtoneReceiver.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String soundTypeName(final int type) {

        final String typeName;

        // Only the three RingtoneManager types used by this screen are accepted; any other value
        // throws IllegalArgumentException.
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

    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    private void savePlaylist() {

        final Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269592.PlaylistManager.action.SAVE", null, this, Audio269592_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269592_playlist.json");

        // Pass the playlist via static reference
        Audio269592_PlaylistManager.setLoadedPlaylist(playlist);

        // Started after the static slot is filled; the manager writes the list to the same JSON
        // file that loadPlaylist reads.
        startService(intent);
    }

    private boolean isNewErrorMessage(final String errorMessage) {
        // False for a null argument; otherwise true when the text differs from lastErrorHtml,
        // including while lastErrorHtml is still null.
        return errorMessage != null && !errorMessage.equals(lastErrorHtml);
    }

    private void requestWriteSettingsPermission(final int type, final int index) {

        // Kept for retrying the operation once the permission has been granted
        pendingRequestCode = type;
        pendingTrackIndex = index;

        // The confirm dialog routes OK and Cancel to one listener; only BUTTON_POSITIVE opens the
        // system screen, and any other button clears the pending state.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's package, and its result
                        // arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        // Clear out the pending-operation info so we don't try to retry it later.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void requestStoragePermissionAndSet(final int type, final int index) {

        // Save for use in the permission callback
        pendingRequestCode = type;
        pendingTrackIndex = index;

        // Three outcomes: a granted permission runs the action now; when the platform suggests a
        // rationale, a dialog explains before requesting; otherwise the system prompt appears
        // directly. The request code is the action code, which onRequestPermissionsResult maps
        // back to a sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored pendingRequestCode, which this method set to
                                // type.
                                ActivityCompat.requestPermissions(Audio269592.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                // User canceled -> clear out the pending-op info so we don't try to retry it later.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // User canceled -> clear out the pending-op info so we don't try to retry it later.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Already granted: the action runs immediately and the pending state is cleared, since
            // no permission callback will follow.
            switch (type) {
                case REQUEST_RINGTONE_PERMISSION: {
                    setAsSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_SOUND_PERMISSION: {
                    setAsSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_SOUND_PERMISSION: {
                    setAsSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Fills the track info fields from the audio item and the stream metadata.
     */
    private void setTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {

        final String shoutcast;
        // Stream data is used when the result is non-null and not the object
        // DownloadResult.empty() returns, compared by reference.
        if (downloadResult != null && downloadResult != DownloadResult.empty()) {

            final String delimiter = System.getProperty("line.separator");
            // With a song title, the item title and song title are separated by a blank line.
            // Example: title T and song S give T, two line separators, then S; an empty song title
            // leaves just T.
            trackInfoTitle = downloadResult.getSongTitle().length() > 0 ? audioItem.title + delimiter + delimiter + downloadResult.getSongTitle() : audioItem.title;

            final StringBuilder builder = new StringBuilder();
            // A non-zero status reads as online.
            final int statusString = downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            builder.append(getString(statusString)).append(delimiter);
            // The status block has five lines: status, current and unique listeners, peak, maximum
            // and bitrate, joined by the platform line separator.
            builder.append(getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners)).append(delimiter);
            builder.append(getString(R.string.metadata_peak_listeners, downloadResult.peakListeners)).append(delimiter);
            builder.append(getString(R.string.metadata_max_listeners, downloadResult.maxListeners)).append(delimiter);
            builder.append(getString(R.string.metadata_bitrate, downloadResult.bitrate));

            shoutcast = builder.toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are set empty, so onPrepareDialog hides those sections for every
        // lookup that goes through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {

        // The loader state is cleared at once, before the post, so a save in between does not
        // record the finished lookup as pending.
        trackInfoLoader = null;
        gettingTrackInfo = null;

        if (handler == null) return;

        // UI work is posted to handler, so this can be called from a task callback without
        // touching views there.
        handler.post(new Runnable() {
            @Override
            public final void run() {

                // The progress dialog is removed before the info dialog is shown.
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                setTrackInfo(audioItem, downloadResult);
                // New info opens at the top of the description.
                trackInfoScrollY = 0;

                // Display the 'Track info' dialog.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewErrorMessage(audioItem.uri);
            }
        });
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its button argument;
        // dismissing with back or an outside touch goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // If the telephony manager is not available, assume the device is a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Compared with MEDIA_MOUNTED, so a read-only mount counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Uses this activity's own preferences; without a saved value the list starts at row
            // 0.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and holds the same playlist as this screen; service
        // broadcasts and prev/next routing depend on it.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void stopRefreshSpinner() {

        if (refreshMenuItem != null) {
            // Collapsing the action view ends the spinner; the deferred-start flag is cleared too
            // so onCreateOptionsMenu does not restart it.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    private void startRefreshSpinner() {

        // When the menu is not built yet, the request is recorded in progressWhenReady, which
        // onCreateOptionsMenu and onSaveInstanceState pick up.
        boolean suppressUntilReady = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // Start the spinner once the menu item exists
            suppressUntilReady = true;
        }

        progressWhenReady = suppressUntilReady;
    }

    private void setCurrentTimeText(final String text) {
        // The view is found on first use and kept until onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String formatTime(final int position) {
        return TimeFormatter.format(position);
    }

    private boolean cachedFileExists(final String uri) {
        // True only with a bound cache service, a non-empty argument and an existing file at the
        // local path the service maps it to.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getLocalPath(uri)).exists();
    }

    // Always false for soundboards
    private static boolean hasPlayerControls() {
        return false;
    }

    // Always false for soundboards
    private static boolean hasNowPlayingText() {
        return false;
    }

    // Always false for soundboards
    private static boolean isCacheEnabled() {
        return false;
    }

    // Always false for soundboards
    private static boolean hasPlaylistInfo() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings the cache status of all playlist items in line with the
     * cache files and the audio service's state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the worker thread.
         */
        Audio269592 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage availability and the auto-download setting are read once per run.
                final boolean storageAvailable = CachePreferences.isStorageAvailable();
                final boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // playing item, so no row matches it.
                    final boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem playingItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled, leaving the remaining items
                    // unchecked.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded item whose file is gone, or whose storage is
                                // unavailable, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.markDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is cacheable and not live.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlayingList || !isPlayingItem)) {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service; a service that is neither playing nor paused
                            // leaves it untouched through continue.
                            if (isPlayingList && isPlayingItem) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setCacheStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flag and the files are
                    // reconciled; play states are left alone.
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Example: flag set and file present skips the item; flag set and
                                // file missing clears the flag and counts as a change.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.markDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            // Returned boxed; onPostExecute redraws the rows only for true.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed, the task was not cancelled and the
            // list view still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void clearTrackInfoState() {
        trackInfoLoader = null;
        gettingTrackInfo = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void updateTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

}
