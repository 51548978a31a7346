/*
 * Runs a soundboard screen that lists one playlist's tracks in a RecyclerView and drives playback
 * through a bound SoundboardService. The service is bound in onStart and unbound in onStop, while
 * three local broadcast receivers carry state, position and error changes from the audio, ringtone
 * and playlist services back into the views. The playlist is built directly from string-array
 * resources, or loaded and expanded off-screen by Audio269634_PlaylistManager. Each new playlist
 * is passed to the service through syncServicePlaylist and to the adapter through
 * refreshPlaylistView. Ringtone requests pass through a system-settings step and a
 * storage-permission step, with pendingRequestType and pendingTrackIndex carrying the request
 * across those asynchronous round trips.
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
 * Soundboard activity: shows the tracks of the playlist in a RecyclerView and controls
 * playback, caching and ringtone settings through the audio services.
 */
public class Audio269634 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Used as the package part of the "package:" URI that opens this app's page in the system
     * write-settings screen.
     */
    private static final String PACKAGE_NAME = "com.dranenix.voicesofmlbb";
    private static final String PLAYLIST_FILENAME = "Audio269634_playlist.json";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String STATUS_CACHE_FILENAME = "Audio269634_cache.dat";
    private static final String UI_NAME = "Soundboard";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int. It is the usual
     * maximum age passed to loadPlaylistIfStale.
     */
    private static final int PLAYLIST_TTL = 24 * 60 * 60 * 1000;
    /**
     * The values 1 to 3 are used three ways: as context-menu group ids, as the pending request
     * type, and as the permission request codes that onRequestPermissionsResult switches on. They
     * are not the RingtoneManager TYPE_ constants, so setSoundWithPermission and
     * onRequestPermissionsResult translate them before calling setTrackAsSound.
     */
    private static final int REQUEST_TYPE_RINGTONE = 1;
    private static final int REQUEST_TYPE_NOTIFICATION = 2;
    private static final int REQUEST_TYPE_ALARM = 3;
    /**
     * These are context-menu group ids. They must stay distinct from the request types 1 to 3 and
     * from the literal groups 11 to 19 that onContextItemSelected also handles.
     */
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Request code for the system write-settings screen opened by handleWriteSettingsPermission.
     * onActivityResult matches on it.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. They live
     * in a separate id space from the request codes, even though DIALOG_TRACK_INFO shares the
     * value 2 with REQUEST_TYPE_NOTIFICATION.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Sent as EXTRA_PLAYER_TYPE with play and bind intents. The literal 1 assigned to
     * audioService.playerType elsewhere in this class has the same value.
     */
    private static final int PLAYER_TYPE_SOUNDBOARD = 1;
    /**
     * SharedPreferences file that holds the repeat mode. The list scroll position uses the
     * activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.SoundBoardActivity";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These keys are written in onSaveInstanceState and read back in onCreate, so each key must be
     * spelled the same in both places.
     */
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ICON = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    /**
     * Key in the activity's private preferences for the first fully visible row, written by
     * saveListPosition and read by restoreListPosition.
     */
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    /**
     * Read from the launching intent in onCreate to choose a track to play once both the playlist
     * and the service are ready.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_TRACK_INDEX = "com.dranenix.voicesofmlbb.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dranenix.voicesofmlbb.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.dranenix.voicesofmlbb.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.dranenix.voicesofmlbb.extra.AUTOPLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    /**
     * onStart registers receivers for these action strings through LocalBroadcastManager, so each
     * one must match the sender's string exactly or the broadcast is silently missed.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.dranenix.voicesofmlbb.broadcast.ERROR";
    private static final String ACTION_RINGTONE_SET = "com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR";
    /**
     * The playlist manager's broadcasts carry this screen's Audio269634 prefix, so receivers for
     * other playlists do not react to them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audio269634.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audio269634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audio269634.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audio269634.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.dranenix.voicesofmlbb.Audio269634.PlaylistManager.broadcast.ERROR";
    private static boolean initialized = true;
    /**
     * One static checker shared by all instances. isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text put into the track title view. It is saved in instance state and shown again in
     * onCreate after recreation.
     */
    String statusText;
    /**
     * Set when audioConnection connects and cleared in onDestroy. Nearly every handler checks it
     * for null, because playback requests made before binding completes have no service to go to.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Filled in by cacheConnection. While it is null, the cache actions in onContextItemSelected
     * fall back to starting AudioCacheService with an intent that carries the URI.
     */
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task. onStop cancels it so it does not outlive the visible
     * screen.
     */
    private CacheRefreshTask cacheTask;
    private View trackInfoView;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and cleared in onPause. While it is
     * true, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean configChanging;
    /**
     * Set in onCreateOptionsMenu only while the refresh action is wanted, and null before the menu
     * exists. That is why startRefreshAnimation may have to defer through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the menu existed. It is saved in
     * instance state, and onCreateOptionsMenu consumes it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item survives onCreateOptionsMenu. It is set to true whenever
     * the playlist can be expanded by the manager.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the theme colour has not been looked up yet. onCreate fills it, and the share
     * fallback text uses it to get the theme name.
     */
    int themeIndex = -1;
    /**
     * This one instance is shared by the adapter, the audio service and the playlist manager. It
     * is replaced whenever the manager broadcasts a loaded or expanded playlist.
     */
    private Playlist playlist;
    private PlaylistHolder itemLoader;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by setRepeatMode so that a new message replaces the text of the toast already on
     * screen instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Cached track-info values. They survive recreation through instance state and are copied into
     * the dialog views by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info lookup is in progress. It is saved in instance state so that a recreated
     * screen reopens the progress dialog and restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * -1 means no request is pending. Together with pendingTrackIndex it carries a ringtone,
     * notification or alarm request across the permission dialog and the system settings screen.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * bindRequested stops onStart from binding a second time while the first bind has not
     * connected yet. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * While it is false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuVisible = false;
    // Keep track of the starting device orientation to avoid shutting down the service
    // unnecessarily after a configuration change
    private int startRotation = -1;
    /**
     * Track index requested by the launching intent, or -1 for none. It is consumed either when
     * the service connects or in refreshPlaylistView, whichever finds both the playlist and the
     * service ready.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Whether the track resources allow the manager to fill in the playlist. It decides between
     * async loading and the synchronous build in onCreate, and it is saved in instance state.
     */
    private boolean playlistExpandable;
    /**
     * These views are looked up lazily and cached. onStop clears trackTitleView and progressBar so
     * the next access looks them up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Flipped on every blink tick, so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private SeekBar progressBar;
    private int toolbarSwatch;
    boolean showingTrackInfo;
    /**
     * Holds the last stream URI whose info lookup was recorded as failing. volatile makes a write
     * from another thread visible to isNewHtml on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Created with the activity, so its posts run on the main thread. This lets results from
     * background lookups touch dialogs safely.
     */
    private final Handler handler = new Handler();
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. The null check below covers the case
            // where get() returns nothing.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Until the playlist exists there is nothing to hand over. In that case
            // refreshPlaylistView passes the playlist on once it loads.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this screen's playlist with autoplay off, so binding
                // alone does not start sound.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same tracks, the screen adopts the
                    // service's instance, so the current index and state shown in the rows match
                    // what is playing. A service holding a different non-empty playlist is left
                    // alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service is already playing our playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track from the intent takes precedence over a pending start at track
                // 0. Both are cleared afterwards so that a reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    // Play the track requested by the launching intent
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
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference, which lets
            // playTrack rebind later.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get a reference to the service class for calling service methods
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance is stored before it is used, so the calls below and later cache
            // actions can reach it directly.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The service's current file is set before mergeAndDelete runs on this screen's status
            // file, so the second call acts on the file chosen by the first.
            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.mergeAndDelete(STATUS_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // itemLoader is dropped along with the cache connection.
            itemLoader = null;
        }
    };
    /**
     * Each tick applies the current flag and then flips it. With the initial false, the first tick
     * hides the label and the second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position once a second while playback continues. It stops rescheduling
     * itself as soon as the service reports that it is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position is known. The bar receives that value
                    // unchanged and the label shows "0:00".
                    if (seekPosition != -1) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // postDelayed goes through the progress bar, so a bar that onStop has cleared
                    // to null ends the loop on the next run.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from the item's tags. The title is followed by whichever of artist, album
     * and year exist, in brackets, and a remote item also gets its URI appended.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // With a title, the text is assembled from the tags. Without one, the URI stands in
            // for the text, and with neither the formatted string receives an empty argument.
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // Album "B" alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            } else {
                String trackUrl = audioItem.uri;
                if ((trackUrl != null) && (trackUrl.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // The result is wrapped in the listening_to format string, with the built text as its
        // argument.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets the track as a sound of the given request type, asking for the storage
     * permission first if it has not been granted.
     */
    private void setSoundWithPermission(int type, int index) {
        // The type and index are stored first because the permission callback only receives the
        // request code, and the code alone cannot say which track was chosen.
        pendingRequestType = type;
        pendingTrackIndex = index;
        // Writing the sound file needs external storage write access. Without it, the request
        // continues in onRequestPermissionsResult once the user answers.
        boolean needPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
        if (needPermission) {
            // When the system says an explanation is due, a confirm dialog is shown first. Only
            // the OK button goes on to the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type (1 to 3), which
                                        // onRequestPermissionsResult switches on to pick the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio269634.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Do nothing.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Do nothing.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // This request is asynchronous. Its result arrives in onRequestPermissionsResult,
                // which calls setTrackAsSound with the stored pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Have permission. Set the ringtone or notification.
            switch (type) {
                // Translates the request type into the RingtoneManager constant. For example,
                // REQUEST_TYPE_ALARM (3) becomes TYPE_ALARM, whose value is 4, and
                // getSoundTypeName would throw on a raw 3.
                case REQUEST_TYPE_RINGTONE:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_TYPE_NOTIFICATION:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_TYPE_ALARM:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request was handled synchronously, so the pending slot is cleared right away.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum
     * acceptable age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second one leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269634.PlaylistManager.action.LOAD", null,
                Audio269634.this, Audio269634_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // onCreate passes 0 here while a track-info dialog is being restored, and PLAYLIST_TTL
        // otherwise. onRestart passes PLAYLIST_TTL.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the metadata information for the current track.
     */
    void showTrackInfo(final AudioItem item,
                               final DownloadResult result) {
        // The lookup is marked finished before any UI work, so an onSaveInstanceState that runs in
        // between does not record a lookup that is already over.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The UI work is posted to the main-thread handler, so this method may be called from
            // whatever thread delivers the lookup result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds it again and onPrepareDialog starts fresh work.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText = "";
                    // The result is compared by identity with DownloadResult.empty(). Both that
                    // value and null produce a dialog with only the item's title and description.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String nl = System.getProperty("line.separator");
                        // Example: item title "Radio X" with song title "Tune" gives "Radio X",
                        // two line separators, then "Tune". An empty song title leaves just "Radio
                        // X".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl
                                    + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status is shown as online, zero as offline.
                        shoutcastText += getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl;
                        // The stream status, listener counts, peak, maximum and bitrate each fill
                        // one line. The last line has no trailing separator.
                        shoutcastText += getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + nl;
                        shoutcastText += getString(
                                R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + nl;
                        shoutcastText += getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners)
                                + nl;
                        shoutcastText += getString(
                                R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Empty strings for artist, album and year make onPrepareDialog hide those
                    // sections of the dialog.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new result starts the dialog at its top rather than at the scroll position
                    // of the previous item.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog builds the dialog once through onCreateDialog. onPrepareDialog
                    // then copies the fields set above into its views each time it is shown.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Track the play action
        getEventName();
        getActivityTitleForAnalytics();
        // Every play from a list tap is logged under the same "Play" action as the play button and
        // the context-menu play entries.
        Analytics.logEvent(UI_NAME, "Play", "Audio269634");
    }

    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            // Maps a RingtoneManager type to its label for toast messages. Any other value,
            // including the REQUEST_TYPE_ALARM value 3, throws IllegalArgumentException.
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

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        Playlist playlist;
        playlist = this.playlist;
        // Entries are added only for a valid index. Each entry uses the action kind as its group
        // id and the track index as its item id, and onContextItemSelected reads both back.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well. Devices without a phone radio are
            // offered notification and alarm only.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(REQUEST_TYPE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(REQUEST_TYPE_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(REQUEST_TYPE_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The share entry appears only when sharing is enabled. onContextItemSelected checks
            // the same flag again before acting.
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269634_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return UI_NAME;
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
        // Delegates to the shared static checker with the "material" parent kind.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void setTrackAsSound(int index, int type) {
        // The checks run in this order: storage, playlist, index, live stream and telephony. Each
        // failure shows a toast and returns before SetRingtoneService is started.
        if (!isExternalStorageMounted()) {
            // Cannot read external storage files
            String typeName = getSoundTypeName(type);
            Toast.makeText(Audio269634.this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Set the sound
        Playlist playlist = this.playlist;
        AudioItem audioItem = null;
        if (playlist != null) {
            // An index that fails isValidIndex, such as -1 left over from a cleared pending
            // request, leaves the item null and leads to the "could not get selected item" toast.
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                // A live stream has no fixed file to install as a sound, so it is refused with a
                // toast naming the requested sound type.
                if (audioItem.type.isLiveStream()) {
                    // Unable to set
                    String typeName = getSoundTypeName(type);
                    Toast.makeText(Audio269634.this,
                            getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Can't set the ringtone on wi-fi-only devices
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio269634.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set the ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the playlist's asset folder and the
                    // RingtoneManager type. It reports back through the RINGTONE_SET or ERROR
                    // broadcast.
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                // Unusual
                Toast.makeText(Audio269634.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Unusual
            Toast.makeText(Audio269634.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // For this screen's entries the item id is the track index. An id of -1 or an unknown
        // group is passed on to the superclass.
        final int index = item.getItemId();
        if (index != -1) {
            Playlist playlist;
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case REQUEST_TYPE_RINGTONE:
                    // The ringtone path first needs permission to change system settings (API 23
                    // and later) and then the storage permission. If settings access is missing,
                    // handleWriteSettingsPermission starts the chain and onActivityResult resumes
                    // it.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_TYPE_RINGTONE, index);
                        } else {
                            handleWriteSettingsPermission(REQUEST_TYPE_RINGTONE, index);
                        }
                        break;
                    }
                    // Even when the entry is disabled, the group counts as handled and the method
                    // returns true.
                    break;

                case REQUEST_TYPE_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_TYPE_NOTIFICATION, index);
                        } else {
                            handleWriteSettingsPermission(REQUEST_TYPE_NOTIFICATION, index);
                        }
                        break;
                    }
                    break;

                case REQUEST_TYPE_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_TYPE_ALARM, index);
                        } else {
                            handleWriteSettingsPermission(REQUEST_TYPE_ALARM, index);
                        }
                        break;
                    }
                    break;

                // Builds plain-text share content from the selected track's tags. If the text
                // comes out empty, it falls back to the theme name.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        playlist = this.playlist;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Build the text from the track info
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // The theme-name fallback here matches the one used by the toolbar
                                // share action.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                                }
                                // ACTION_SEND with text/plain lets the system chooser offer any
                                // app that accepts shared text.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                // Unusual
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Unusual
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // The item is stored before showDialog because the lookup is started by
                // onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which reads pendingTrackInfoItem.
                case MENU_GROUP_TRACK_INFO:
                    playlist = this.playlist;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Group 11 downloads a track into the cache and plays it afterwards. It applies
                // only to cacheable items that are not live streams.
                case 11:
                    playlist = this.playlist;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        // For any other item, this group does nothing and the method still returns
                        // true.
                        if ((audioItem != null) && audioItem.isCacheable()
                                && !audioItem.type.isLiveStream()) {
                            // Get a distinguishing integer "tag" for this PendingIntent
                            int requestCode = IdGenerator.nextId();

                            // Start playing directly
                            Context context = Audio269634.this;
                            // The title and playlist id travel with the play intent, so the
                            // service can identify the track when the intent fires, possibly after
                            // this screen has gone.
                            String trackTitle = audioItem.title;
                            Playlist currentPlaylist = this.playlist;
                            Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null,
                                    context, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_SOUNDBOARD);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            // Expected by AudioService to load the playlist.
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio269634_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", trackTitle);
                            }
                            // The load intent is wrapped in its own PendingIntent, so the audio
                            // service can reload the playlist file itself through the manager.
                            Intent loadIntent = Audio269634_PlaylistManager.
                                    createLoadIntent(context, PLAYLIST_FILENAME);
                            // Each PendingIntent gets a fresh request code. Android treats intents
                            // that differ only in extras as the same PendingIntent, so reusing a
                            // code could leave an earlier track's extras in place.
                            PendingIntent pendingLoadIntent = PendingIntent.getService(
                                    context, IdGenerator.nextId(),
                                    loadIntent, 0);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadIntent);
                            // The play intent becomes a PendingIntent that is handed to the cache
                            // side along with the URI, rather than being started now.
                            PendingIntent pendingIntent = PendingIntent.
                                    getService(context, requestCode,
                                            playIntent, 0);
                            // A null PendingIntent means no play request could be prepared. The
                            // user gets an error toast and no download starts.
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise an explicit
                                // DOWNLOAD intent carries the URI, autoplay set to true and the
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true,
                                            pendingIntent);
                                } else {
                                    // Tell the service to start
                                    Intent intent = new Intent(
                                            ACTION_CACHE_DOWNLOAD, null,
                                            Audio269634.this.getApplicationContext(),
                                            AudioCacheService.class);
                                    // The application context is used for the intent, so it does
                                    // not hold on to this activity.
                                    intent.putExtra(EXTRA_FROM_URI,
                                            audioItem.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent(UI_NAME, "Play", "Audio269634");
                            } else {
                                Toast.makeText(Audio269634.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Group 12 downloads a track without playing it. The filters are the same as for
                // group 11, and an unbound service is reached through a DOWNLOAD intent with
                // autoplay set to false.
                case 12:
                    playlist = this.playlist;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isCacheable()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                // Instantiate it
                                Intent intent = new Intent(
                                        ACTION_CACHE_DOWNLOAD, null,
                                        Audio269634.this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI,
                                        audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service. Without one, this entry has no effect.
                case 13:
                    playlist = this.playlist;
                    if ((playlist != null) && (cacheService != null)) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the track and log it exactly as a list tap does.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(UI_NAME, "Play", "Audio269634");
                    break;

                case 16:
                    if (audioService != null) {
                        playlist = this.playlist;
                        // Pause applies only when the bound service holds this playlist and the
                        // chosen row is its current track. Any other row is left unchanged.
                        boolean currentItem = (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        // Autoplay is turned off before the action is sent, so the pause is not
                        // followed by an automatic start.
                        if (currentItem) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null,
                                    Audio269634.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stop uses the same current-track check as pause, so stopping a non-current row
                // does nothing.
                case 17:
                    if (audioService != null) {
                        playlist = this.playlist;
                        boolean currentItem = (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (currentItem) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(), null,
                                    Audio269634.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Group 18 rewinds. For the current track of the same playlist it seeks the
                // service to 0 and clears its cache progress. For any other track it only resets
                // the cache progress, and only when the cache service is bound.
                case 18:
                    playlist = this.playlist;
                    if ((audioService != null) && (playlist != null)) {
                        boolean updated = false;
                        // The check here is the same one isPlayingPlaylist makes, with the
                        // current-index test added on top.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setCacheProgress(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else {
                            if (cacheService != null) {
                                // Rewind within the cache
                                cacheService.setCacheProgress(playlist.getUri(index), 0);
                                updated = true;
                            }
                        }
                        // Rows are redrawn only when something was actually reset, so a rewind
                        // without a cache service on a non-current track changes nothing visible.
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Group 19 deletes the cached copy. It calls the bound service directly, or
                // otherwise sends a DELETE intent with the URI to start the service.
                case 19:
                    playlist = this.playlist;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                // Instantiate it
                                Intent intent = new Intent(
                                        "com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
                                        Audio269634.this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI,
                                        audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Group ids this screen does not own, such as ones added by the superclass, go
                // back to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            // An item id of -1 means the entry carries no track index, so the superclass handles
            // it.
            return super.onContextItemSelected(item);
        }
        // Every recognised group reaches this line, whether or not it did anything.
        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        // super.onCreate runs first, because the views found below exist only after the superclass
        // has set the content view.
        super.onCreate(savedState);

        // The local broadcast manager is kept, because onStart and onStop register and unregister
        // all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269634_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions,
        // which avoids a full relayout on every notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfo = false;
        // Looked up once per instance, on the first creation.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeColor(this);
        }

        // Set up from saved instance state
        if (savedState != null) {
            // showTrackInfo also becomes true when a lookup was in progress. Either way, the
            // playlist is reloaded with age 0 further down.
            showingTrackInfo = savedState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedState.getString(SAVED_LAST_BAD_HTML);
            // A restored pending item means the progress dialog is recreated with the screen, and
            // onPrepareDialog then starts the lookup again.
            pendingTrackInfoItem = (AudioItem) savedState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                showTrackInfo = true;
            }
            // The cached dialog text is restored, so the dialog shows the same content after
            // rotation without a new lookup.
            trackInfoTitle = savedState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedState.getString(SAVED_STATUS_TEXT);
            // The last status or error message is put back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh-animation and refresh-action flags are restored, so onCreateOptionsMenu
            // shows the same toolbar state as before.
            startProgressWhenReady = savedState.getBoolean(SAVED_START_PROGRESS);
            needRefreshAction = savedState.getBoolean(SAVED_NEED_REFRESH_ICON);
            playlistExpandable = savedState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        // Set the track to play from the launching intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no particular track.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // A fresh screen has no pending start at track 0. Only autoPlayTrack can trigger autoplay
        // from the intent.
        autoPlayPending = false;

        // Set up the playlist
        if (!Audio269634_PlaylistManager.isLoadingOrExpanding(this)) {

            // Can the playlist be "filled in" automatically if needed?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269634_track_types,
                    R.array.Audio269634_track_files);

            // For an expandable playlist, the screen waits for the manager's broadcast before
            // showing any rows. For any other playlist, the tracks come synchronously from the
            // four string arrays and the list is shown immediately.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load (and expand if needed)
                loadPlaylistIfStale(showTrackInfo || showingTrackInfo ? 0 : PLAYLIST_TTL);
            } else {
                // No pre-existing playlist. Set it up from the resources
                Playlist.PlaylistExpander expander = new Playlist
                        .PlaylistExpander(this);
                // This is the same name and class name that expandPlaylist sets, so both ways of
                // building produce a playlist with the same identity fields.
                expander.name = "Audio269634" + "/" + "playlist_65";
                // The four arrays are read in parallel by addTracks: files, titles, descriptions
                // and types.
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this,
                        R.array.Audio269634_track_files,
                        R.array.Audio269634_track_titles,
                        R.array.Audio269634_track_descriptions,
                        R.array.Audio269634_track_types);
                filledExpander.source = Playlist.PlaylistSource.MANUAL;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.className = this.getClass().getName();
                // The built playlist is shown straight away. refreshPlaylistView also handles any
                // autoplay that was waiting for the playlist.
                playlist = filledExpander.build();
                refreshPlaylistView();
            }
        } else {
            // This branch runs when the manager is still loading or expanding from an earlier
            // instance, so no second request is started. The flags are recomputed only on a fresh
            // start, because otherwise the restored values apply.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269634_track_types,
                        R.array.Audio269634_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress gets its refresh animation back. If the menu does not exist
            // yet, the request is deferred.
            if (Audio269634_PlaylistManager.isExpanding(this)) {
                // Need a progress indicator
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner ad into the content ad container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the orientation for onPause()
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The starting rotation is kept so onPause can tell a rotation (keep playing) from leaving
        // the screen (stop).
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The view is inflated once and its fields are left empty here. onPrepareDialog fills
            // it on every showDialog.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio269634.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                // Display the cached values
                dialog = new AlertDialog.Builder(
                        Audio269634.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // Closing the dialog clears showingTrackInfo, so it is not
                                        // saved and reopened after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // An indeterminate progress dialog is shown while a lookup runs. The lookup itself is
            // started by onPrepareDialog, not here.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(
                        Audio269634.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.
                        getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the running task and drops the pending item. Removing
                        // the dialog means the next lookup builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                // Unknown ids are handed to the superclass.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The full menu is inflated first. Items this screen does not want are then removed rather
        // than hidden.
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share action stays only while shareMenuVisible is set. It is then forced into the
        // toolbar with its icon.
        if (shareMenuVisible) {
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

        // The refresh item is kept only for expandable playlists. Its reference lets
        // startRefreshAnimation expand it, and a deferred request is honoured right away.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference makes startRefreshAnimation record a deferred flag instead of
            // touching a removed item.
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
        // Playback stops when the screen is destroyed for good, but not when it is recreated for a
        // configuration change.
        if ((audioService != null) && (!configChanging) && audioService.isPlaying()) {
            // Stop playback
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        // A running lookup is cancelled, so it does not post results to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The reference is dropped last, after the stop intent above has been built from it.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        // Anything this method does not handle falls through to the superclass through the handled
        // flag.
        int itemId = item.getItemId();
        Playlist playlist;
        boolean handled = false;
        switch (itemId) {
            // Each repeat choice takes effect only once a playlist exists. It is passed to the
            // service and the playlist and stored in preferences by setRepeatMode, with no toast.
            case R.id.repeat_mode_off:
                playlist = this.playlist;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                playlist = this.playlist;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                playlist = this.playlist;
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            // The share text prefers what the active service reports as now playing, then this
            // playlist's current item, then the theme name.
            case R.id.share:
                String text = "";
                playlist = this.playlist;
                // The service text is used only while the service is active, which does not
                // require it to be playing this screen's playlist.
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // Null, empty and the no_track placeholder are skipped, so the fallback text
                    // is used instead of sharing a placeholder.
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    // Add the URL
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without an active service, the shared text comes from the playlist's current
                    // item through buildNowPlayingText.
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }

                // The theme-name text is the last fallback, so the share action is never started
                // with empty text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it once the expanded playlist arrives.
            case R.id.refresh:
                // Get the updated playlist and cache states
                saveListPosition();
                // Expanding hands the manager an empty playlist and starts the refresh animation
                // until the EXPANDED broadcast arrives.
                expandPlaylist();
                // Send an event for measuring number of refreshes
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(UI_NAME, "Refresh", "Audio269634");
                handled = true;
                break;

            // Stop is sent as an intent even while bound, so the request goes through the
            // service's normal command path.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        // The superclass is consulted only for items not handled here, such as the shuffle entries
        // and any ids of its own.
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is stopped when the rotation has not changed, because an unchanged rotation
        // means the screen is being left rather than rotated. Example: started at rotation 0 and
        // turned to 1, so 1 != 0 and playback continues.
        if ((audioService != null) && audioService.isPlaying()) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // If the display cannot be read, nothing is stopped.
                if (startRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        // The list position is saved on every pause, so a later restoreListPosition returns to the
        // same row.
        saveListPosition();
        // Resetting here means a config-change flag set by an earlier instance does not carry into
        // normal use of this instance.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // super runs first, so the framework's own preparation is done before this screen's
        // dialogs are filled.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The track-info view is filled only while it is meant to be showing and has been
                // inflated. Otherwise the dialog keeps its current content.
                if ((!showingTrackInfo) || (trackInfoView == null)) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title is replaced by the track_has_no_title text, so the
                    // title line is never blank.
                    String title = trackInfoTitle;
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section is handled the same way: heading, separator and text become visible
                // with a non-empty value and GONE otherwise. GONE also removes their space from
                // the layout.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream section holds the multi-line status text built by showTrackInfo. It
                // is empty for files and for lookups that failed.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description is the only section whose display also restores the saved scroll
                // position.
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.
                                findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the ScrollView knows
                        // its content height. Scrolling before that would be clamped to zero.
                        if (scrollView != null) {
                            // Restore the saved scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // trackInfoScrollY is 0 for a new result and carries the saved
                                    // offset after recreation.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // The lookup starts here because showDialog calls onPrepareDialog for each display.
            // The item chooses between a stream-info task, an asset task and a remote-file task.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // For a live stream, the URI is queried unless it equals the last failed one.
                    // In that case the dialog opens at once with an empty result.
                    if (item.type.isLiveStream()) {
                        String html = item.uri;
                        if (isNewHtml(html)) {
                            pendingTrackInfoItem = item;
                            Downloader.DownloadListener listener = new Audio269634TrackDownloadListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            // The task is stored so that cancelling the dialog or destroying the
                            // activity can stop it.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(html);
                        } else {
                            // An empty result makes showTrackInfo show only the title and
                            // description, skipping a repeat request to a URI already known to
                            // fail.
                            showTrackInfo(item, DownloadResult.empty());
                        }
                        break;
                    }
                    // The item stays pending while the file lookup runs, so a recreation in the
                    // meantime restarts it.
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new Audio269634TrackInfoLoadedCallback(this, item);
                    // Local file in the assets
                    if (item.isAsset()) {
                        // Asset tracks are read through an AssetFileDescriptor, so the task parses
                        // the packaged file directly.
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist.folder;
                            // A non-empty folder is prefixed to the URI. For example, folder
                            // "sounds" and URI "a.mp3" open "sounds/a.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            // openFd throws IOException if the asset is missing, or if it is
                            // stored compressed and so cannot be opened as a descriptor.
                            AssetFileDescriptor trackFile = getAssets().openFd(url);
                            assetTask.execute(trackFile);
                        } catch (IOException e) {
                            // On failure the lookup is cleared, and the dialog removal and error
                            // toast are posted, so they run after the current showDialog call
                            // returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio269634.this,
                                                getString(R.string.
                                                        error_could_not_get_selected_item),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other file is queried by its URI on a background task.
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }

                } else {
                    // With no pending item, for example after the lookup state was already
                    // cleared, the progress dialog is removed and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Audio269634.this,
                                        getString(R.string.
                                                error_could_not_get_selected_item),
                                        Toast.LENGTH_LONG).show();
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
        MenuItem mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null) {
                // The checked repeat entry follows the stored mode. Any mode other than ONE_TRACK
                // or ALL_TRACKS checks the "off" entry.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(menuItemId);
                if (checkedItem != null) {
                    // Checking a single entry relies on the submenu group being single-choice, so
                    // the other entries become unchecked.
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the request type. A grant installs the track saved in
        // pendingTrackIndex, and a denial does nothing further.
        switch (requestCode) {
            case REQUEST_TYPE_RINGTONE:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, counts as not granted.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_TYPE_NOTIFICATION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_TYPE_ALARM:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes this screen did not issue are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, including denials and foreign codes.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return to the screen. A playlist built from
        // resources does not change.
        if (playlistExpandable) {
            AdManager.refresh();
            // The manager's stored status decides the next step: EXPANDED re-expands, SAVED
            // reloads if the saved file is older than one day, and any other status leaves things
            // as they are.
            PlaylistStatus status = Audio269634_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(PLAYLIST_TTL);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this only when the activity is recreated for a configuration change,
        // after onStop. The flag therefore stops onDestroy from stopping playback.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A lookup that is still running is saved as its item, so onCreate can reopen the progress
        // dialog and onPrepareDialog can restart it.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        // The last failed stream URI survives recreation, so the same URI is not retried right
        // after rotating.
        outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is absent and onCreate reads the default 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.
                    findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // These flags restore the refresh action and animation state in onCreate and
        // onCreateOptionsMenu.
        outState.putBoolean(SAVED_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ICON, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read on every start, so a change made elsewhere applies
        // when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding happens once per start. BIND_AUTO_CREATE creates SoundboardService if it is not
        // running, and the answer arrives in audioConnection.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_SOUNDBOARD);
            // The START action and the soundboard player type go with the bind intent, so the
            // service knows which kind of player is binding.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from the audio service
        IntentFilter intentFilter;
        // Each receiver is created and registered only if it is missing. onStop unregisters it and
        // sets it back to null, so starts and stops stay paired.
        if (audioReceiver == null) {
            intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            // Local broadcasts are matched on both action and category. CATEGORY_DEFAULT here
            // means the senders' intents must carry the same category or add none.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                        audioReceiver, intentFilter);
            }
        }
        // This receiver listens for the ringtone service's success and error actions.
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter(
                    ACTION_RINGTONE_SET);
            intentFilter
                    .addAction(ACTION_RINGTONE_ERROR);
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, intentFilter);
            }
        }
        // The playlist receiver hears load, not-loaded, save, expand and error broadcasts from the
        // manager.
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter(
                    BROADCAST_PLAYLIST_LOADED);
            intentFilter
                    .addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter
                    .addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter
                    .addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter
                    .addAction(BROADCAST_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager
                        .registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding, so a second save request does not overlap.
        if (playlistExpandable && (!Audio269634_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        // A reconciliation still running is cancelled, so it stops between tracks and skips
        // onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // After unbinding, both flags are cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // audioService itself is kept until onDestroy, so menu actions can still reach the
            // last service reference.
            bindRequested = false;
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
        // The cached views are dropped. A position broadcast or title update after restart finds
        // them again with findViewById.
        trackTitleView = null;
        progressBar = null;

        // The animation is stopped on stop. A later expansion broadcast or onCreate can start it
        // again.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int index, int size) {
        // -1 means no swatch was found, so the previous index is kept.
        if (index != -1) {
            toolbarSwatch = index;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the app (for example with Home) stops playback, unless the departure is part of
        // a configuration change.
        if ((audioService != null) && (!configChanging) && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the UI when a broadcast is sent related to the loading, expanding or saving
     * of the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            // The action string alone decides the branch. The intent carries no playlist, because
            // the manager's prepared playlist is read from its static holder.
            String actionString = i.getAction();
            // A loaded playlist replaces the screen's playlist, gets the stored repeat and shuffle
            // modes, is synced to the service, shown and saved.
            if (BROADCAST_PLAYLIST_LOADED.equals(actionString)) {
                // This is computed before the field is replaced, so it compares the service's
                // playlist with the old one. If the service had none or had the same tracks, it is
                // given the new playlist after the sync.
                boolean playlistSet = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager exposes the playlist it just prepared. A null result leaves the
                // screen's playlist unchanged.
                Playlist currentPlaylist = Audio269634_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Use the prepared playlist
                    playlist = currentPlaylist;
                    // Restore the saved repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    // The modes are reapplied because the file copy may carry other modes than the
                    // ones chosen on this screen.
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after the field assignment, so its internal
                    // comparison with the field uses the new playlist.
                    syncServicePlaylist(playlist);
                    // Update the view
                    refreshPlaylistView();
                    // Save the playlist
                    savePlaylist();
                    // Setting the playlist again when playlistSet is true puts the final instance
                    // in the service even if the sync returned early.
                    if (playlistSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(actionString)) {
                // Expand the playlist
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(actionString)) {
                // The expanded case mirrors the loaded case without an explicit save.
                // expandPlaylist already asked the manager to save after expanding.
                boolean playlistSet = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio269634_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Use the prepared playlist
                    playlist = currentPlaylist;
                    // Restore the saved repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // Update the view
                    refreshPlaylistView();
                    if (playlistSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The animation ends when the expanded playlist arrives, even if the manager
                // returned no playlist.
                stopRefreshAnimation();
            } else if (!BROADCAST_PLAYLIST_SAVED.equals(actionString)
                    && BROADCAST_PLAYLIST_ERROR.equals(actionString)) {
                // The status travels as an enum name. valueOf throws IllegalArgumentException for
                // a name that PlaylistStatus does not define.
                String status = i
                        .getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only an expansion error ends the refresh animation. Other error statuses
                    // leave the screen unchanged.
                    PlaylistStatus eStatus = PlaylistStatus.valueOf(status);
                    switch (eStatus) {
                        case ERROR_EXPANDING:
                            // Stop the progress indicator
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
     * Hands the given playlist to the audio service, keeping the service's current track
     * if the service already holds the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or playlist makes this method do nothing. Otherwise the new playlist goes
        // to the service, possibly with its current track aligned first.
        if ((audioService != null) && (newPlaylist != null)) {
            // A service with no playlist skips the alignment and receives the new one directly.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare();
                // Both callers assign the field playlist to newPlaylist just before calling, so
                // this test compares the service playlist with the new one.
                if (!servicePlaylist.matches(playlist)) {
                    // A service that holds a different set of tracks is not touched, and the
                    // method returns without calling setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Sync the current track
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only when the item at that index is
                    // the item the service is playing. Otherwise the playing item is searched for
                    // in the new playlist.
                    if ((currentTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Matching first by item and then by URI. Example: indexOf gives -1
                            // but indexOfUri finds the same URI at 5, so the new playlist's
                            // current index becomes 5.
                            currentTrack = newPlaylist.indexOf(serviceItem);
                            if (currentTrack == -1) {
                                // If neither search finds the item, currentTrack stays -1, fails
                                // isValidIndex, and the new playlist keeps its own current index.
                                currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An out-of-range index from the service is ignored rather than applied.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copy the player type from the service playlist
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service receives the prepared playlist, with player type 1, the same value as
            // PLAYER_TYPE_SOUNDBOARD.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Runs on a background thread. It walks the playlist, brings each cache record in line with
     * the files on disk and with what the service is playing, and returns whether anything
     * changed. onPostExecute then redraws the rows on the UI thread.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Integer, Boolean> {
        Audio269634 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            // Any correction sets updated, and only a true result makes onPostExecute redraw the
            // list.
            boolean updated = false;
            // Work needs both a playlist and a cache service. Without them the task returns false.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Check for files that were cached but are now unavailable or non-existent
                CacheItem cacheItem;
                File cachedFile;
                // With caching disabled, the file check is skipped and every file counts as
                // unavailable. Every downloaded record is then reset, so the rows stop showing
                // cached copies.
                boolean saveFile = CachePreferences.isCacheEnabled();
                // With auto-download on, tracks left in the QUEUED state have their download
                // started by this pass.
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.
                            playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current track, so isCurrentTrack is false for every row.
                    AudioItem currentAudioItem = isPlayingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    String serviceUrl;
                    // The cancel check runs before each track, so onStop's cancel ends the walk
                    // between tracks.
                    for (int index = 0; (index < count) &&
                            !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            serviceUrl = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
                            // Tracks with no cache record are skipped by the reconciliation, but
                            // can still receive the current-track state further down.
                            if (activity.cacheService.isInCache(serviceUrl)) {
                                cacheItem = activity.cacheService.getCacheItem(serviceUrl);
                                // A record flagged downloaded whose file has gone is unflagged. A
                                // file that still exists leaves the record as it is.
                                if (cacheItem.downloaded) {
                                    boolean isFileAvailable = false;
                                    // A file is checked only with caching on and a non-empty file
                                    // name. Otherwise the record counts as missing its file.
                                    if ((saveFile) && (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        cachedFile = new File(activity.
                                                cacheService.getLocalPath(cacheItem.fileName));
                                        isFileAvailable = cachedFile.exists();
                                    }
                                    if (!isFileAvailable) {
                                        // Streamed file is no longer cached
                                        activity.cacheService.markDownloaded(serviceUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileAvailable = false;
                                    if ((saveFile) && (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        cachedFile = new File(activity.
                                                cacheService.getLocalPath(cacheItem.fileName));
                                        isFileAvailable = cachedFile.exists();
                                    }
                                    if (isFileAvailable) {
                                        // Cached file available
                                        activity.cacheService.markDownloaded(serviceUrl, true);
                                    } else {
                                        // No longer cached
                                        activity.cacheService.setCacheStatus(serviceUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    // Either outcome is reported as a change, because the record
                                    // was rewritten in both cases.
                                    updated = true;
                                }
                                // The state is read from the record fetched before any changes
                                // above, so the checks below see the original state.
                                CacheItem.CacheState condition = cacheItem.state;
                                // A queued, cacheable, non-live track starts downloading when
                                // auto-download is on.
                                if ((condition == CacheItem.CacheState.QUEUED)
                                        && autoDownload) {
                                    if ((audioItem.isCacheable())
                                            && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(
                                                audioItem.uri);
                                    }
                                } else {
                                    // Files marked as playing that the service is not playing
                                    if (((condition == CacheItem.CacheState.PLAYING) ||
                                            (condition == CacheItem.CacheState.STREAMING))) {
                                        // A row left in PLAYING or STREAMING that is not the
                                        // service's current track of this playlist is set to
                                        // STOPPED, so only one row shows as active.
                                        if (!isPlayingPlaylist || !isCurrentTrack) {
                                            activity.cacheService.setCacheStatus(
                                                    serviceUrl, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }
                            // The current track's state is set from the service on each pass:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // unchanged otherwise.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                // Set the state of the currently playing file
                                if (activity.audioService.isPlaying()) {
                                    // Streaming and playing a cached file are shown as different
                                    // states, so the row can tell the two apart.
                                    if (activity.audioService.isStreaming()) {
                                        // Streaming
                                        activity.cacheService.setCacheStatus(serviceUrl,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        // Playing cached file
                                        activity.cacheService.setCacheStatus(serviceUrl,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setCacheStatus(serviceUrl,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Do the same without checking the AudioService
                    int count = activity.playlist.size();
                    // Without a service, only the file checks run. Queue, playing and paused
                    // states are left as they are.
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String fromUrl = audioItem.uri;
                            if (activity.cacheService.isInCache(fromUrl)) {
                                cacheItem = activity.cacheService.getCacheItem(fromUrl);
                                if (cacheItem.downloaded) {
                                    boolean isFileAvailable = false;
                                    if ((saveFile) && (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        cachedFile = new File(activity.cacheService.
                                                getLocalPath(cacheItem.fileName));
                                        isFileAvailable = cachedFile.exists();
                                    }
                                    if (!isFileAvailable) {
                                        // Streamed file is no longer cached
                                        activity.cacheService.markDownloaded(fromUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isFileAvailable = false;
                                    if ((saveFile) && (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        cachedFile = new File(activity.cacheService.
                                                getLocalPath(cacheItem.fileName));
                                        isFileAvailable = cachedFile.exists();
                                    }
                                    if (isFileAvailable) {
                                        // Cached file available
                                        activity.cacheService.markDownloaded(fromUrl, true);
                                    } else {
                                        // No longer cached
                                        activity.cacheService.setCacheStatus(fromUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed for the AsyncTask result type and unboxed again in onPostExecute.
            return Boolean.valueOf(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Update visible tracks
            boolean updated = result;
            // A cancelled task does not redraw, so a task cancelled in onStop does not touch the
            // list.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Updates the UI when a broadcast is sent related to the playback status or error
     * conditions of the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();
            // Broadcasts are ignored unless the bound service is holding this screen's playlist.
            // This check also covers an unbound service, because audioService must be non-null.
            if ((!isPlayingPlaylist())) {
                return;
            }
            // A state change redraws every row, so each row can show its play, pause or cache
            // state again.
            if (BROADCAST_STATE_CHANGED.equals(actionString)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(actionString)) {
                // The seek bar is looked up lazily, because onStop clears the cached reference.
                if (progressBar == null) {
                    progressBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (progressBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is set before the progress, because a SeekBar clamps
                        // progress to its current maximum. A stale smaller maximum would cut the
                        // new position short.
                        progressBar.setMax(audioService.getDuration());
                    }
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(
                            seekPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.
                    equals(actionString)) {
            } else if (BROADCAST_TRACK_CHANGED.equals(actionString)) {
            } else if (BROADCAST_ERROR.equals(actionString)) {
                // A service error message replaces the track title, and statusText keeps it for
                // the next recreation.
                final String errorMessage = intent.getStringExtra(
                        "com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
        }
    }

    private void expandPlaylist() {
        // Uses the application context, so the manager's intent does not hold this activity.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269634.PlaylistManager.action.EXPAND", null,
                Audio269634.this.getApplicationContext(),
                Audio269634_PlaylistManager.class);

        // The empty playlist gets the same name, source, modes and class name as the synchronous
        // build in onCreate, so both paths yield the same identity.
        Playlist.PlaylistExpander
                expander = new Playlist.PlaylistExpander
                (Audio269634.this);
        // The "Audio269634/playlist_65" name is shared with onCreate's resource build.
        expander.name = "Audio269634" + "/" + "playlist_65";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = Audio269634.this.getClass().getName();

        // Provide the empty playlist to the playlist manager
        Audio269634_PlaylistManager.setCurrentPlaylist(expander.build());

        // Tell the playlist manager what to expand it with
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269634_track_files);
        // The four resource ids are the same arrays onCreate's synchronous build reads, so
        // expansion produces the same tracks.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269634_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269634_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269634_track_types);
        // The file name lets the manager save the result under the same file that
        // loadPlaylistIfStale reads.
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the EXPANDED branch of the receiver does
        // not call savePlaylist.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The expansion runs in the manager service. The screen learns the result from the
        // EXPANDED or ERROR broadcast.
        startService(intent);

        // The animation runs until the receiver sees EXPANDED or ERROR_EXPANDING. If the menu is
        // missing, the start is deferred.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Before the views exist there is nothing to refresh, and a later call fills the list.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter, with this activity as its click and context-menu
        // listener and the screen's row layout. Later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio269634.this,
                    this, this, playlist, R.layout.audio_list_row_audio269634));
        } else {
            // The cast assumes the adapter set above, the only adapter this class installs.
            PlaylistAdapter adapter
                    = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll the list to the last saved position
        restoreListPosition();
        // Check for events that needed to wait for the playlist to be loaded
        if (playlist != null) {
            // Autoplay waits until both the playlist and the service are ready. If the service is
            // still unbound, onServiceConnected handles it instead.
            if (audioService != null) {
                // An intent-requested track plays only if the service is stopped, or paused on
                // another playlist. Example: paused on this same playlist means no restart, and
                // the request is still cleared.
                if (autoPlayTrack >= 0) {
                    // Play the track requested by the launching intent
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // A service playing anything, or paused on this same playlist, is left
                    // undisturbed.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // The request is cleared whether or not it played, so it does not fire again
                    // on the next playlist update.
                    autoPlayTrack = -1;
                } else {
                    // Without a pending start there is nothing more to do, and autoPlayPending is
                    // already false.
                    if (!autoPlayPending) {
                        return;
                    }
                    // Check if the service is playing the same playlist
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // A pending start begins at track 0 under the same stopped-or-paused-elsewhere
                    // rule.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                // Cleared in both branches, so autoplay runs at most once per request.
                autoPlayPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference comes first. loadRepeatMode falls back to OFF when the key is
        // missing and returns null only if no preferences object is available, so the fallbacks
        // below apply only then.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        // Repeat mode is read here by menus, playlist building and the repeat toggle.
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * @return The last used repeat mode (used immediately after launch)
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // The mode is stored as the enum name in the PREFS_NAME file, with OFF when nothing has
        // been saved.
        Playlist.RepeatMode repeatMode = null;
        Context context = Audio269634.this;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_KEY_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores it and shows the
     * message, if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service first, so playback changes at once, then to the playlist,
        // so a later save or sync carries it.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // The playlist keeps the mode as well, because the manager's loaded copy is given the
        // stored mode again in the receiver.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                // commit writes the preferences synchronously on the calling thread, so the value
                // is on disk before the toast shows.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            // The toast is created once and its text replaced on later calls, so fast toggling
            // updates one toast instead of queuing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The view id decides the action. Views with other ids, and a null view, do nothing.
        if (view != null) {
            final Playlist playlist = this.playlist;
            int id = view.getId();
            Intent intent;

            // Play hands the service this playlist and asks it to play the playlist's current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is set before the play intent is sent, so the service plays
                    // from the list the user is looking at.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    // Play the track
                    intent = new Intent(
                            audioService.getPlayAction(), null,
                            Audio269634.this, audioService.getClass());
                    // Without a playlist the index falls back to 0. Otherwise the playlist's own
                    // current index is used.
                    int trackIndex = playlist != null ?
                            playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_SOUNDBOARD);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(UI_NAME, "Play", "Audio269634");
                }
            } else if (id == R.id.pause) {
                // Pause playback
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getPauseAction(), null,
                            Audio269634.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop playback
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(), null,
                            Audio269634.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Go to previous track
                if (!isPlayingPlaylist()) {
                    // When the service is not playing this playlist, previous and next only move
                    // the playlist's own cursor and redraw the rows. Nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio269634.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // When the service is playing this playlist, the command goes to the service,
                    // which moves its own current track.
                    intent = new Intent(
                            audioService.getPreviousAction(), null,
                            Audio269634.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.next) {
                // Go to next track
                if (!isPlayingPlaylist()) {
                    // The manual advance reason is passed, so the playlist can treat it
                    // differently from an automatic end-of-track advance.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio269634.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    intent = new Intent(
                            audioService.getNextAction(), null,
                            Audio269634.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast for the new mode.
                Playlist.RepeatMode currentRepeatMode
                        = getRepeatMode();
                // The switch reads the stored mode, so the cycle continues correctly after the
                // screen is recreated.
                switch (currentRepeatMode) {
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

    private boolean isPlayingPlaylist() {
        // True when the bound service holds the same tracks as this screen. It says nothing about
        // whether the service is playing.
        return ((audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Build the dialog
        AlertDialog dialog = new AlertDialog.Builder(Audio269634.this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create();
        // The same listener handles OK and Cancel and tells them apart by the which argument. The
        // cancel listener covers Back and outside taps.
        dialog.show();
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23 (M). Earlier versions treat the
        // permission as granted.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true);
    }

    private void handleWriteSettingsPermission(final int type, final int index) {
        // The request is stored first, because the answer comes back through onActivityResult once
        // the user returns from the system settings screen.
        pendingRequestType = type;
        pendingTrackIndex = index;
        // Ask the user to allow modifying system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system screen for this app's "modify system settings" access
                                // is opened with a package: URI.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                                // The request code lets onActivityResult recognise the return and
                                // resume the pending request.
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Do nothing.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Do nothing.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private static boolean isExternalStorageMounted() {
        // Compares with the MEDIA_MOUNTED state string, so read-only or removed storage counts as
        // unavailable.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent responseData) {
        // Only the write-settings round trip is handled here. Every result is also passed to the
        // superclass below.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            // The permission is checked again directly rather than taken from resultCode, and the
            // stored request resumes only when access is granted.
            if (canWriteSettings()) {
                // Set the ringtone if ready
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    // Resuming goes through setSoundWithPermission, which can still ask for the
                    // storage permission before installing the sound.
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // Permission refused or otherwise cancelled
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass gets every result, including this one.
        super.onActivityResult(requestCode, resultCode, responseData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setTrackTitle(String text) {
        // The text is recorded before the view lookup, so it is saved in instance state even when
        // the view is not available yet.
        statusText = text;
        // Show the title
        if (trackTitleView == null) {
            // The view is looked up lazily, because playTrack and onStop clear the cached
            // reference.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrack(int itemIndex) {
        // The playlist's current index moves first, so the playlist handed to the service already
        // points at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        AudioItem item = null;
        // The item is taken from the adapter, so a row index outside the adapter's data yields no
        // item and nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        }
        // Both the item and a service reference are needed. Otherwise the selection changes the
        // current index and nothing else.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // The play action carries the chosen index, so the service starts that track rather
            // than its own current one.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, itemIndex);
            startService(intent);
            // The cached title view is dropped, so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // audioService can still be set after onServiceDisconnected has cleared serviceBound.
            // In that case the same play intent is used to bind again.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Returns the prefix for analytics events
    private static String getEventName() {
        // With UI_NAME "Soundboard", this returns "soundboard_event".
        return UI_NAME.toLowerCase() + "_event";
    }

    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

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

    protected boolean hasTelephony() {
        // A missing TelephonyManager is treated as having telephony, so the ringtone option is not
        // hidden in that case.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks devices without a phone radio, such as Wi-Fi-only tablets, and
        // only those report false.
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation() {
        // Start the refresh indicator if the action is ready
        if (refreshMenuItem != null) {
            // Expands the refresh item's action view and clears the deferred flag, because the
            // request has been served.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Without the menu item, the request is only recorded. onCreateOptionsMenu starts the
            // animation once the item exists, and instance state keeps the request across
            // recreation.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view if the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred flag is cleared too, so a later menu creation does not start an animation
        // that has already been stopped.
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dranenix.voicesofmlbb.Audio269634.PlaylistManager.action.SAVE", null,
                Audio269634.this, Audio269634_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The manager reads the playlist from its static holder, so the holder is set before the
        // SAVE intent is sent.
        Audio269634_PlaylistManager.setCurrentPlaylist(playlist);
        // The save runs in the manager service under PLAYLIST_FILENAME.
        startService(intent);
    }

    private void setCurrentTimeText(String text) {
        // The time view is looked up once and then reused by the progress updater and the position
        // broadcasts.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void restoreListPosition() {
        // The activity's private preferences are used, the same ones saveListPosition writes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With no saved value, the list starts at row 0.
            int firstVisibleItem = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                // scrollToPosition only brings the row into view, so the row may end up at either
                // edge of the list.
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first completely visible row is stored. A half-visible top row is skipped, so
            // the restored position never starts partly cut off.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), for example an empty list or no fully visible row, is stored as 0.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            // Get the activity preferences editor for saving UI state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LIST_INDEX, firstVisibleItem);
                    // commit writes synchronously, so the position is stored before the pause or
                    // refresh continues.
                    editor.commit();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String actionString = i.getAction();
            if (!ACTION_RINGTONE_SET.equals(actionString)) {
                ACTION_RINGTONE_ERROR.equals(actionString);
            }
        }
    }

}
