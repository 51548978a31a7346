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
 * Serves as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so playlist rows call back into onItemClick and onCreateItemContextMenu
 * with a track index.
 */
public class Audioplayer_1614426048_bc8562f499 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFlagEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached,
     * passing the fixed key material.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    private int stateMaskA = 0xDFFFFFFF;
    private int stateMaskB = 0xDFFFFFFF;

    /**
     * Managed-dialog ids. showDialog with one of these runs onCreateDialog once and
     * onPrepareDialog on every showing, and removeDialog discards the built dialog so the next
     * showing builds it again.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Codes 1 to 3 serve twice: as the value kept in pendingRequestCode and as the
     * runtime-permission request code. onRequestPermissionsResult can therefore turn the code
     * straight back into a ringtone, notification or alarm sound type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Activity-result code for the system write-settings screen. It differs from 1 to 3, so
     * onActivityResult can tell that return apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Key in this activity's own preferences. saveScrollPosition stores the first fully visible
     * row under it, and restoreScrollPosition reads it back.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    /**
     * Cache file name handed to the cache service when it connects; the activity-specific cache
     * file is merged into it at that point.
     */
    private static final String CACHE_FILE_NAME_BASE = "audio_cache.dat";
    /**
     * The repeat mode is stored under this key as the enum constant's name, and loadRepeatMode
     * parses it back with valueOf.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * -1 means not yet resolved. onCreate fills it from ThemeHelper, and both share paths use it
     * to name the theme when no track text can be built.
     */
    int themeIndex = -1;
    /**
     * -1 in either field means no sound request is pending. Both are filled before a permission
     * prompt and read once the grant result or the settings screen returns.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Set from the binder in onServiceConnected. serviceBound tracks the live connection, while
     * serviceBindRequested keeps onStart from calling bindService again while a bind is already on
     * its way.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Receives the playback service binding. On connect it reconciles the activity's playlist with
     * the one the service already holds, then runs any auto-play that onCreate left pending.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is unwrapped from the binder's serviceReference; it is null-checked
            // below before any use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist source = audioService.getPlaylist();
                // A service without tracks simply receives this list, with auto-play off so the
                // hand-over by itself starts nothing.
                if (source == null || source.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(source))
                {
                    // When the service already plays an equivalent list, the activity adopts the
                    // service's own object instead, so the rows show the service's current index
                    // and state; the adapter is pointed at that object as well.
                    playlist = source;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(source);
                }

                // An explicit index from the AutoPlayTrack extra takes precedence over the pending
                // flag. Both are reset, so the start runs only once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                else if (autoPlayPending)
                {
                    // Without an explicit index, a pending auto-play starts at the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Builds share text from an item's tags: the title first, then whichever of artist, album and
     * year are non-empty, in brackets and comma separated, then the uri for remote items. With no
     * title the uri is used alone. For title T, no artist, album A and year Y, the text is T (A,
     * Y). The result always goes through the listening_to format string, even when the item is
     * null and the text is empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                text = title;
                // Brackets appear only when at least one of the three tags is present, so a bare
                // title stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum)
                            text += ", " + album;
                        if (haveYear)
                            text += ", " + year;
                    }
                    else if (haveAlbum) {
                        text += album;
                        if (haveYear)
                            text += ", " + year;
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Remote items also carry their address. The title is non-empty at this point, so
                // a space always separates the two parts.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
                text = item.uri;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Handles playback broadcasts from the service and does nothing unless the service is playing
     * this screen's playlist, so events for another list leave these rows alone. STATE_CHANGED
     * redraws all rows, POSITION_CHANGED moves the seek bar and time label, and ERROR shows the
     * message in the title line. The other registered actions fall through without effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // A state change can alter the badge of any row, so the whole list is redrawn
                // rather than a single item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The view is looked up again here because onStop clears seekBar; this way the
                // first event after a restart finds the current view.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is refreshed from the service on every event, so a new
                        // track's duration takes effect with its first position update.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    // The time label is looked up lazily and skipped when the layout has none.
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(timeText);
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged. Otherwise setTrackTitle also
                // stores the message in statusText, so it survives recreation.
                String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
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
    /**
     * Each of the three receivers is non-null exactly while it is registered: onStart creates and
     * registers any that is null, and onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These flags decide both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = false;
    private boolean showShareAction = false;
    /**
     * Set when the activity is recreated for a configuration change and cleared again in onPause.
     * While it is set, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean retainingInstance;
    /**
     * Track index to start once both the playlist and the service are ready; -1 means none.
     * Whichever of onServiceConnected and refreshList first runs with both available consumes it.
     */
    private int autoPlayIndex = -1;
    private boolean autoPlayPending;
    /**
     * needRefreshAction keeps the refresh menu item. startProgressWhenReady records a spinner
     * request made before that item existed, for onCreateOptionsMenu to replay.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * True when the track resource arrays describe a list that must be loaded or expanded through
     * the playlist manager rather than built in place.
     */
    private boolean playlistExpandable;
    private PlaylistHolder playlistFetcher;
    /**
     * The list this screen shows and hands to the playback service. It can be replaced by the
     * service's equivalent object or by the manager's newly loaded one.
     */
    private Playlist playlist;
    /**
     * Tracks the cache service connection made through cacheConnection.
     */
    private boolean cacheServiceBound;

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both install the manager's
     * current playlist, copy the stored repeat and shuffle modes onto it, and sync it with the
     * playback service. LOADED then saves the list again, while EXPANDED relies on the
     * save-after-expanding request and stops the refresh spinner. NOT_LOADED falls back to
     * expanding from resources, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.Audioplayer_1614426048_bc8562f499.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service with the old
                // list. A service that holds no list at all also counts, so the new list is pushed
                // to it further down.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // The modes are read before the swap and written onto the new list, so a reload
                // keeps the user's repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist temp = Audioplayer_1614426048_bc8562f499_PlaylistManager.getCurrentPlaylist();
                if (temp != null)
                {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The label lets the service sync be abandoned part way: breaking out skips
                    // both the index carry-over and the setPlaylist hand-over.
                    syncService:
                    if (audioService != null && temp != null) {
                        Playlist source = audioService.getPlaylist();
                        if (source != null) {
                            Playlist.prepare();
                            // Lists that already match need no index work; otherwise the service's
                            // position is carried into the new list.
                            if (!source.matches(playlist)) {
                                // The service plays another list; only take over when it holds the same tracks.
                                if (!source.isSamePlaylist(temp))
                                    break syncService;

                                // Choosing the target index: it is the service list's current
                                // index if that item is the one the service is playing. Otherwise
                                // the playing item is searched for in the new list, first as an
                                // item and then by uri. For example, if the playing item has uri U
                                // and the new list holds U at index 6, indexOfUri gives 6, and 6
                                // becomes the new current index.
                                int targetIndex = source.getCurrentIndex();
                                if (targetIndex == -1 || !AudioItem.areSame(source.getItem(targetIndex), audioService.getCurrentItem()))
                                {
                                    AudioItem audioItem = audioService.getCurrentItem();
                                    if (audioItem != null)
                                    {
                                        targetIndex = temp.indexOf(audioItem);
                                        if (targetIndex == -1)
                                            targetIndex = temp.indexOfUri(audioItem.uri);
                                    }
                                    else
                                        targetIndex = -1;
                                }

                                // An index that was not found (-1) or is out of range leaves the
                                // new list's own current index unchanged.
                                if (temp.isValidIndex(targetIndex))
                                    temp.setCurrentIndex(targetIndex);
                            }

                            // Carrying the playback state over lets the service continue
                            // mid-track after it is handed the new list object.
                            temp.playbackState = audioService.getPlaybackState();
                        }

                        // The service receives the new object even when the lists already matched,
                        // so the service and the screen share one list.
                        audioService.setPlaylist(temp);
                        audioService.playerType = 1;
                    }

                    // The rows are rebuilt first; savePlaylist then hands the new list to the
                    // manager and asks it to write the playlist file.
                    refreshList();
                    savePlaylist();
                    // Repeats the hand-over when the service was playing the old list, including
                    // the case where the labelled block broke out early.
                    if (wasPlaying)
                    {
                        Playlist source = temp;
                        audioService.setPlaylist(source);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.Audioplayer_1614426048_bc8562f499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored copy could be used, so the list is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.dranenix.voicesofmlbb.Audioplayer_1614426048_bc8562f499.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same sync as for PLAYLIST_LOADED but without the save, because expandPlaylist
                // already asked for a save after expanding.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist temp = Audioplayer_1614426048_bc8562f499_PlaylistManager.getCurrentPlaylist();
                if (temp != null)
                {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncService:
                    if (audioService != null && temp != null) {
                        Playlist source = audioService.getPlaylist();
                        if (source != null) {
                            Playlist.prepare();
                            if (!source.matches(playlist)) {
                                // The service plays another list; only take over when it holds the same tracks.
                                if (!source.isSamePlaylist(temp))
                                    break syncService;

                                int targetIndex = source.getCurrentIndex();
                                if (targetIndex == -1 || !AudioItem.areSame(source.getItem(targetIndex), audioService.getCurrentItem()))
                                {
                                    AudioItem audioItem = audioService.getCurrentItem();
                                    if (audioItem != null)
                                    {
                                        targetIndex = temp.indexOf(audioItem);
                                        if (targetIndex == -1)
                                            targetIndex = temp.indexOfUri(audioItem.uri);
                                    }
                                    else
                                        targetIndex = -1;
                                }

                                if (temp.isValidIndex(targetIndex))
                                    temp.setCurrentIndex(targetIndex);
                            }

                            temp.playbackState = audioService.getPlaybackState();
                        }
                        audioService.setPlaylist(temp);
                        audioService.playerType = 1;
                    }

                    refreshList();
                    if (wasPlaying)
                    {
                        Playlist source = temp;
                        audioService.setPlaylist(source);
                        audioService.playerType = 1;
                    }
                }

                // The spinner started by expandPlaylist stops once the expanded list is installed.
                stopRefreshProgress();
            }
            else if ("com.dranenix.voicesofmlbb.Audioplayer_1614426048_bc8562f499.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dranenix.voicesofmlbb.Audioplayer_1614426048_bc8562f499.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as the name of an enum constant. A name that PlaylistStatus
                // does not declare makes valueOf throw IllegalArgumentException.
                String statusName = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only a failed expansion ends the spinner; other error statuses leave
                            // the screen as it is.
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
     * Binding for the cache service. On connect it sets the file that records go to and passes the
     * per-activity cache file to mergeAndDelete; on disconnect it clears the flag and
     * playlistFetcher.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile(CACHE_FILE_NAME_BASE);
            cacheService.mergeAndDelete("Audioplayer_1614426048_bc8562f499_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistFetcher = null;
        }
    };

    /**
     * Non-null only while the cache service connection is up. cacheFileExists and the context-menu
     * cache actions check it, and the actions send service intents instead when it is null.
     */
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate; despite
     * the suffix, they are not shared-preference keys.
     */
    private static final String SHOWING_TRACK_INFO_PREF = "ShowingTrackInfo";
    private static final String LAST_BAD_7_HTML_PREF = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_PREF = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_PREF = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_PREF = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_PREF = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_PREF = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_PREF = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_PREF = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_PREF = "TrackInfoScrollY";
    private static final String STATUS_TEXT_PREF = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_PREF = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_PREF = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_PREF = "PlaylistIsExpandable";

    /**
     * Contents of the track-info dialog. showTrackInfo fills them, onPrepareDialog displays them,
     * and the saved-state bundle keeps them across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Restored from saved state; isNewErrorHtml compares a live stream's uri against it to decide
     * whether a new stream lookup starts.
     */
    volatile String lastErrorHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's text, applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The last text passed to setTrackTitle, shown again after recreation.
     */
    private String statusText;
    /**
     * Inflated in onCreateDialog; it stays null until the track-info dialog has been built at
     * least once.
     */
    private View trackInfoView;
    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs make
     * it blink. Nothing happens until the label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });
    /**
     * These views are found lazily by id, and onStop clears some of them, so every user looks them
     * up again when they are null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private boolean currentTimeVisible = false;
    /**
     * Created with the activity on its main thread. Task callbacks post dialog work through it, so
     * the dialogs are always changed on that thread.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Display rotation at creation time; onPause stops playback only when the rotation still has
     * this value.
     */
    private int initialRotation = -1;

    /**
     * The item whose information is being fetched. It is set from the request until showTrackInfo,
     * finishTrackInfoLoad, a cancel or onDestroy clears it, and it is written into the saved state
     * while set.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * Sets up the list view, restores dialog and refresh state from a saved bundle, and reads the
     * auto-play extra. It then either asks the playlist manager for an expandable list or builds a
     * fixed list from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1614426048_bc8562f499_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once per instance.
        if (themeIndex == -1)
            themeIndex = ThemeHelper.getThemeColor(this);

        boolean restoringTrackInfo;
        // A restored bundle brings back the track-info and refresh flags. restoringTrackInfo also
        // becomes true when a lookup was still running, which changes how old a loaded list may
        // be.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_PREF);
            showingTrackInfo = restoringTrackInfo;
            lastErrorHtml = savedInstanceState.getString(LAST_BAD_7_HTML_PREF);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_PREF);
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_PREF);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_PREF);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_PREF);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_PREF);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_PREF);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_PREF);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_PREF, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_PREF);
            // Shows the last status message in the title line again.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_PREF);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_PREF);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_PREF);
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, the list is started here. When the manager is already loading
        // or expanding, its broadcast will deliver the list, so only the flags and the spinner are
        // set.
        if (!Audioplayer_1614426048_bc8562f499_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1614426048_bc8562f499_track_types,
                    R.array.Audioplayer_1614426048_bc8562f499_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads the saved list, accepting a copy up to 86,400,000 ms old (24 × 60 × 60 ×
                // 1000, one day). While a track-info dialog is showing or being restored, the age
                // passed is 0 instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A fixed list is built in place from the four resource arrays, with the same id
                // that expandPlaylist uses, and shown at once without a round trip to the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audioplayer_1614426048_bc8562f499/playlist_103";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audioplayer_1614426048_bc8562f499_track_files,
                        R.array.Audioplayer_1614426048_bc8562f499_track_titles,
                        R.array.Audioplayer_1614426048_bc8562f499_track_descriptions,
                        R.array.Audioplayer_1614426048_bc8562f499_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // Only a fresh start recomputes the expandable flag here; after recreation the
            // restored values stand, and the refresh action follows the flag.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1614426048_bc8562f499_track_types,
                        R.array.Audioplayer_1614426048_bc8562f499_track_files);
            // A running expansion keeps its spinner; startRefreshProgress defers it until the menu
            // exists.
            if (Audioplayer_1614426048_bc8562f499_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Recorded for the rotation check in onPause.
        if (display != null)
            initialRotation = display.getRotation();
    }

    /**
     * Checks the repeat submenu entry for the current mode: ONE_TRACK and ALL_TRACKS map to their
     * own entries, and any other mode maps to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkItem = subMenu.findItem(checkId);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only for a non-null uri that differs from lastErrorHtml; a null uri gives false.
     */
    private boolean isNewErrorHtml(final String trackUri) {
        return trackUri != null && !trackUri.equals(lastErrorHtml);
    }

    /**
     * Fills a dialog each time it is shown. In the track-info dialog, each section (artist, album,
     * year, stream status, description) shows its heading, divider and text when its field is
     * non-empty, and is hidden with GONE otherwise, so empty sections take no space. For the
     * progress dialog, it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped when the dialog is not meant to be showing or its view was never
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // A null or empty title shows the track_has_no_title text instead.
                    if (tv != null)
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null)
                            descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out.
                            // ScrollView clamps scrollTo to its content height, so an earlier
                            // scroll could stop short.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeading != null)
                            descHeading.setVisibility(View.GONE);
                        if (descLine != null)
                            descLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            // Picks the lookup by item kind. A live stream whose uri isNewErrorHtml accepts gets a
            // StreamInfoTask, and any other live stream goes straight to the dialog with an empty
            // result. An asset has its file descriptor opened for an AssetTrackInfoTask, and any
            // other item gets a StreamTrackInfoTask.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem currentItem = trackInfoItem;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        if (isNewErrorHtml(currentItem.uri)) {
                            trackInfoItem = currentItem;
                            Downloader.DownloadListener callback = new Audioplayer_1614426048_bc8562f499TrackDownloadListener(this, currentItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            // Stored before execute, so cancelling the progress dialog can reach
                            // the task.
                            trackInfoLoader = streamInfoTask;
                            streamInfoTask.execute(new String[]{currentItem.uri});
                        } else
                            showTrackInfo(currentItem, DownloadResult.empty());
                    } else {
                        trackInfoItem = currentItem;
                        TrackInfoCallback callback = new Audioplayer_1614426048_bc8562f499TrackInfoLoadedCallback(this, currentItem);

                        if (currentItem.isAsset()) {
                            AssetTrackInfoTask assetTrackInfoLoader = new AssetTrackInfoTask(callback);
                            trackInfoLoader = assetTrackInfoLoader;
                            try {
                                String trackUrl = currentItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist folder when one is set: folder
                                // sounds and uri a.mp3 give sounds/a.mp3, while a null or empty
                                // folder uses the uri as it is.
                                String assetPath = audioFolder != null && !"".equals(audioFolder)
                                        ? audioFolder + "/" + trackUrl : trackUrl;
                                assetTrackInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException ex) {
                                // An asset that cannot be opened clears the lookup state and opens
                                // the dialog with only the item's own fields. The call is posted
                                // so it runs after the current showDialog has finished.
                                ex.printStackTrace();
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(currentItem, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTrackInfoLoader = new StreamTrackInfoTask(callback);
                            trackInfoLoader = streamTrackInfoLoader;
                            streamTrackInfoLoader.execute(new String[]{currentItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item there is nothing to fetch, so the progress dialog is removed;
                    // the removal is posted so it comes after the showDialog in progress.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Called when the activity is recreated for a configuration change; the flag keeps onDestroy
     * and onUserLeaveHint from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ends a lookup and opens the track-info dialog. The lookup state is cleared at once, so a
     * save in between does not record it. The dialog work is posted to the main handler, so this
     * method can be called from a task callback.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoLoader = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A real result is told apart from DownloadResult.empty() by identity, and
                    // only a real result adds the stream's song title and status lines.
                    if (result != null && result != DownloadResult.empty())
                    {
                        String newLine = System.getProperty("line.separator");

                        // Example: item title Radio A and song title Song B give Radio A, two line
                        // separators, then Song B. An empty song title leaves Radio A on its own.
                        String title = result.getSongTitle();
                        if (title.length() > 0)
                            title = item.title + newLine + newLine + title;
                        else
                            title = item.title;

                        trackInfoTitle = title;
                        // The status block starts with online when status is non-zero and offline
                        // otherwise. It then has one line for current and unique listeners, one
                        // for peak listeners, one for maximum listeners and one for bitrate.
                        String shoutcast = getString(result.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcast += newLine + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += newLine + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += newLine + getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoShoutcast = shoutcast;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // The tag fields are blanked, so their sections are hidden; the description
                    // comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog so that onPrepareDialog fills the
                    // sections.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * False without a bound cache service, or with a null or empty file name. Otherwise it checks
     * for a file at the service's local path for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background pass that reconciles cache records, row by row, with the files on disk and the
     * service's playback state. It returns a Boolean telling whether any record changed, and
     * onPostExecute redraws the list only in that case. The activity field must be set before
     * execute, because doInBackground reads the playlist, the services and cacheFileExists through
     * it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audioplayer_1614426048_bc8562f499 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] p1) {
            boolean result = false;

            if (activity.playlist == null)
                return result;

            AudioCacheService cacheService = activity.cacheService;
            if (cacheService == null)
                return result;

            // Read once per pass, so a setting change during the pass takes effect on the next
            // run.
            boolean useCache = CachePreferences.isCacheEnabled();
            boolean autoCache = CachePreferences.isAutoDownloadEnabled();

            // With a playback service the pass also sets the playing row's badge; without one,
            // only the downloaded flags are reconciled.
            if (activity.audioService != null) {
                // When the service plays another list, the value from AudioItem.empty() is
                // compared instead of the service's item.
                boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                // Stops early when cancelled; the check runs before each row.
                for (int index = 0; index < count && !isCancelled(); ++index) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (cacheService.isInCache(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);

                            // A record marked downloaded whose file is gone is marked not
                            // downloaded; so is any such record while caching is disabled.
                            if (cacheItem.downloaded) {
                                boolean fileExists = useCache && activity.cacheFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    cacheService.markDownloaded(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A record in state DOWNLOADED without the flag gets the flag when
                                // its file exists, and is reset to NONE when it does not.
                                boolean fileExists = useCache && activity.cacheFileExists(cacheItem.fileName);
                                if (fileExists)
                                    cacheService.markDownloaded(uri, true);
                                else
                                    cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                result = true;
                            }

                            // The badge is the state as read before the changes above.
                            CacheItem.CacheState badge = cacheItem.state;
                            // With auto-download on, queued rows start downloading, except live
                            // streams and items that cannot be cached.
                            if (autoCache && badge == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri);
                                }
                            }
                            else if (badge == CacheItem.CacheState.PLAYING || badge == CacheItem.CacheState.STREAMING) {
                                // A playing or streaming badge left on a row that is not the
                                // service's current item becomes STOPPED.
                                if (!isPlaying || !isCurrentItem) {
                                    cacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The service's current row gets STREAMING or PLAYING while it plays and
                        // PAUSED while it is paused; otherwise it is left as it is.
                        if (isPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    cacheService.setCacheStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    cacheService.setCacheStatus(uri, CacheItem.CacheState.PLAYING);
                                result = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                cacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service, only downloaded flags are reconciled. The continue statements
                // skip rows that needed no change, so those rows do not set result.
                int count = activity.playlist.size();
                for (int index = 0; index < count && !isCancelled(); ++index) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null) {
                        String uri = item.uri;

                        if (cacheService.isInCache(uri)) {
                            CacheItem cacheItem = cacheService.getCacheItem(uri);

                            if (cacheItem.downloaded) {
                                boolean fileExists = useCache && activity.cacheFileExists(cacheItem.fileName);
                                if (fileExists)
                                    continue;

                                cacheService.markDownloaded(uri, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = useCache && activity.cacheFileExists(cacheItem.fileName);
                                if (fileExists)
                                    cacheService.markDownloaded(uri, true);
                                else
                                    cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                            }
                            else
                                continue;

                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object p1) {
            // doInBackground always returns an autoboxed boolean, so the cast and the unboxing
            // hold.
            Boolean result = (Boolean) p1;
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only with a bound service and a playlist that matches the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Sets a track as a system sound once external storage can be written. The request is stored
     * first. If permission is already granted it runs at once and is cleared; otherwise a
     * rationale dialog or the system prompt asks, and onRequestPermissionsResult completes the
     * request with the stored track index. Request codes 1, 2 and 3 map to ringtone, notification
     * and alarm sounds.
     */
    private void setSoundWithPermission(int soundRequest, int trackIndex) {
        pendingRequestCode = soundRequest;
        pendingTrackIndex = trackIndex;
        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            switch (soundRequest) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored code is used as the permission request code, so the
                            // result maps back to the sound type.
                            ActivityCompat.requestPermissions(Audioplayer_1614426048_bc8562f499.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining drops the pending request, so a later result cannot act on
                            // it.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };

            DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };

            showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
        }
        else {
            // No rationale is needed, so the system prompt is shown directly; the pending pair
            // stays set until the result arrives.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundRequest);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a copy no older
     * than the given age; PlaylistManagerReceiver acts on its LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxStalenessMilliseconds) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audioplayer_1614426048_bc8562f499.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1614426048_bc8562f499_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audioplayer_1614426048_bc8562f499_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStalenessMilliseconds);
        startService(intent);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code. Dismissing the
     * dialog without a button goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies a repeat mode to the service and the list, and stores its name. getRepeatMode reads
     * the stored name before either of those, so the stored choice wins on later loads. A null or
     * empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // loadRepeatMode reads the same named file, while the scroll position goes to this
        // activity's own preferences.
        SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            setToastText(toast);
    }

    /**
     * Binds the playback service once per start and registers the three local receivers.
     * BIND_AUTO_CREATE creates the service if needed; the bind intent carries player type 1, the
     * same value the activity writes into audioService.playerType.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START",
                    null, this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null. onStop unregisters it and sets it to null,
        // so repeated starts do not register a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audioplayer_1614426048_bc8562f499.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audioplayer_1614426048_bc8562f499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audioplayer_1614426048_bc8562f499.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audioplayer_1614426048_bc8562f499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audioplayer_1614426048_bc8562f499.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds the service, unregisters the receivers, drops
     * cached views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1614426048_bc8562f499_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            // Cancelling with interruption lets doInBackground stop at its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again; audioService itself keeps its
        // reference.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The next start may have a new layout, so these views are looked up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Shows the spinner by expanding the refresh item's action view when the menu exists.
     * Otherwise it records the request for onCreateOptionsMenu, which calls back here once it
     * finds the item.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Asks the playlist manager to write the playlist file. The list itself goes through
     * setCurrentPlaylist, which is set before startService; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audioplayer_1614426048_bc8562f499.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1614426048_bc8562f499_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audioplayer_1614426048_bc8562f499_playlist.json");
        Audioplayer_1614426048_bc8562f499_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows a message in the title line and keeps it in statusText for onSaveInstanceState.
     */
    private void setTrackTitle(String message)
    {
        statusText = message;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(message);
    }

    /**
     * Makes a track current. When the adapter has an item for the index and the service is bound,
     * it hands the list to the service and sends the service's play action with the index.
     * Otherwise only the list's current index moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropped so the next title update looks the view up again.
            trackTitleView = null;
            // If the connection has gone, the same play intent is used to bind again.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Seek-bar poller. It shows the service's position and reposts itself on the seek bar every
     * 1000 ms while the service plays, so it stops by itself when playback does. A position of -1
     * shows 0:00 and sets progress -1, which the bar clamps to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String timeText = TimeFormatter.format(position);
                if (currentTimeView == null)
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText(timeText);
            }
            else {
                seekBar.setProgress(position);
                String timeText = "0:00";
                if (currentTimeView == null)
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                if (currentTimeView != null)
                    currentTimeView.setText(timeText);
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Starts the ringtone service for one track after a series of checks, each of which ends in a
     * toast when it fails. External storage must be mounted, a playlist must exist, the index must
     * be valid, the item must not be a live stream, and a ringtone also needs a device with
     * telephony.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (!isExternalStorageMounted())
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(Audioplayer_1614426048_bc8562f499.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                    Toast.makeText(Audioplayer_1614426048_bc8562f499.this, message, Toast.LENGTH_LONG).show();
                }
                else {
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(Audioplayer_1614426048_bc8562f499.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
            }
            else {
                Toast.makeText(Audioplayer_1614426048_bc8562f499.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audioplayer_1614426048_bc8562f499.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names a sound type for messages. Only the three RingtoneManager types used here are
     * accepted; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId = 0;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * A negative index, such as the -1 that RecyclerView uses for no position, is ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audioplayer_1614426048_bc8562f499");
    }

    /**
     * Player buttons. Play hands the list to the service and plays its current index. Previous and
     * next go through the service when it plays this list; otherwise they only move the list's
     * index and redraw the rows. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF, with a toast at each step.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Index 0 is sent when there is no playlist.
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audioplayer_1614426048_bc8562f499");
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (viewId == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                // Moving the index locally keeps the highlighted row in step without starting
                // playback.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            }
            else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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
     * Context-menu actions. The group id picks the action and the item id carries the track index,
     * as set up by onCreateItemContextMenu. An item id of -1 or an unknown group goes to the
     * superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1: // ringtone
                if (allowRingtone) {
                    // Setting a system sound needs write-settings access first. Without it the
                    // settings screen is offered, and onActivityResult resumes the request.
                    boolean permissionGranted = canWriteSettings();
                    if (permissionGranted)
                        setSoundWithPermission(REQUEST_SET_RINGTONE, index);
                    else
                        requestSettingsPermission(REQUEST_SET_RINGTONE, index);
                }
                break;

            case 2: // notification sound
                if (allowNotificationSound) {
                    boolean permissionGranted = canWriteSettings();
                    if (permissionGranted)
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    else
                        requestSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                }
                break;

            case 3: // alarm sound
                if (allowAlarmSound) {
                    boolean permissionGranted = canWriteSettings();
                    if (permissionGranted)
                        setSoundWithPermission(REQUEST_SET_ALARM_SOUND, index);
                    else
                        requestSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                }
                break;

            case 4: // share
                if (allowShare) {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        // A missing item shows an error toast and no share sheet.
                        if (audioItem != null) {
                            String itemText = describeItem(audioItem);
                            if (itemText.length() == 0)
                                itemText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                        }
                        else
                            Toast.makeText(Audioplayer_1614426048_bc8562f499.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(Audioplayer_1614426048_bc8562f499.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before showDialog so onPrepareDialog starts the
                        // lookup for it.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download, then play: a play intent for AudioService, carrying the index, player
            // type, playlist id, manager action prefix and title, is wrapped in a PendingIntent
            // and handed to the cache download. A nested PendingIntent for loading the playlist
            // file is added to it.
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator.
                        // PendingIntents that differ only in extras count as the same, and with
                        // flags 0 a reused code would return the earlier one with its old extras.
                        int pendingIntentRequestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1614426048_bc8562f499_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        Intent loadIntent = Audioplayer_1614426048_bc8562f499_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1614426048_bc8562f499_playlist.json");
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, playIntent, 0);
                        // A null PendingIntent shows an error toast instead of starting a
                        // download.
                        if (pendingIntent != null) {
                            // With the cache service bound, the download starts directly;
                            // otherwise a DOWNLOAD intent with autoplay set starts the service.
                            if (cacheService != null)
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            else {
                                Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audioplayer_1614426048_bc8562f499");
                        }
                        else
                            Toast.makeText(Audioplayer_1614426048_bc8562f499.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Pre-download: the same guards as above, but without autoplay.
            case 12: // pre-download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Stopping a download needs the bound cache service; without it nothing happens.
            case 13: // stop download
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            // Plays the track through playTrack, as a row tap does.
            case 15: // play online
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audioplayer_1614426048_bc8562f499");
                break;

            // Pause and stop act only when the item is the current track of the list the service
            // is playing; other rows are left alone.
            case 16: // pause
                if (audioService != null && playlist != null)
                {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null)
                {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Clearing progress seeks to 0 when the item is playing and resets the cached progress
            // for its uri. The list is redrawn when either of these happened.
            case 18: // clear progress
                if (audioService != null && playlist != null)
                {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean dirty = false;
                    if (isPlaying) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setCacheProgress(playlist.getUri(index), 0);
                        dirty = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getUri(index), 0);
                        dirty = true;
                    }

                    if (dirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes through the bound cache service, or with a DELETE intent when it is not
            // bound.
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Returns soundboard_event.
     */
    private static String getEventName()
    {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);

            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (allowRingtone) {
                if (hasTelephony()) {
                    menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (allowNotificationSound) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays. Before the
     * request, an expander without tracks, carrying the list id, modes and class name, is
     * published through setCurrentPlaylist, and the request asks for a save after expanding. The
     * refresh spinner runs until EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audioplayer_1614426048_bc8562f499.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1614426048_bc8562f499_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audioplayer_1614426048_bc8562f499/playlist_103";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audioplayer_1614426048_bc8562f499_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1614426048_bc8562f499_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1614426048_bc8562f499_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1614426048_bc8562f499_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1614426048_bc8562f499_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audioplayer_1614426048_bc8562f499_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Stores the first fully visible row in this activity's private preferences. NO_POSITION (-1),
     * which an empty list gives, is stored as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, pos);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, defaulting to the top; refreshList calls it after installing the
     * list.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int pos = preferences.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Repeat-mode lookup: the stored preference comes first, then the list's mode, then the
     * service's, and OFF when none of these exist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Reads the stored repeat-mode name, defaulting to OFF. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity",
                Context.MODE_PRIVATE);
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Shows the current playlist. The adapter is created on first use and pointed at the new list
     * afterwards, then the saved scroll row is restored. With both a list and a service present, a
     * pending auto-play runs only when the service is stopped, or paused on a different list, so a
     * paused track of this list is not restarted.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1614426048_bc8562f499));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayIndex);
                // The index is consumed even when playback did not start, so it fires at most
                // once.
                autoPlayIndex = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }

            // Example: the service is paused on this same list and autoPlayPending is set; nothing
            // plays, and the flag is cleared here.
            autoPlayPending = false;
        }
    }

    /**
     * Inflates the options menu. The share action is pinned to the bar when showShareAction is set
     * and removed otherwise. The refresh item is kept only when needRefreshAction is set, and a
     * deferred spinner is replayed then.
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
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Options-menu actions. Any item not handled here, or a repeat choice made without a playlist,
     * falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audioplayer_1614426048_bc8562f499.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so refreshList can return to it after the
                // expansion.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audioplayer_1614426048_bc8562f499");
                result = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                result = true;
                break;
            case R.id.share: {
                // Share text: while the service is active, its now-playing text unless that is
                // empty or equals the no_track string, plus the uri of a remote item. Otherwise it
                // is the description of the list's current item, and when both give nothing, the
                // theme name.
                String trackText = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        trackText = getString(R.string.listening_to, trackTitle);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackText.length() > 0)
                            trackText += " ";
                        trackText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackText = describeItem(audioItem);
                }

                if (trackText.length() == 0)
                    trackText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);
                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Write-settings access is a runtime grant only from API 23 (M) on; earlier releases grant it
     * at install, so the check passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * Return from the system write-settings screen. If access is now granted, the pending pair is
     * cleared before setSoundWithPermission, which stores it again for the storage check. Without
     * access the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    // Both values must be set; a request that was already cleared is not resumed.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        int nextRequest = pendingRequestCode;
                        pendingRequestCode = -1;
                        int nextTrack = pendingTrackIndex;
                        pendingTrackIndex = -1;
                        setSoundWithPermission(nextRequest, nextTrack);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        // Other request codes go straight to the superclass, and so does this one after handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this app's
     * package. The return arrives in onActivityResult under REQUEST_WRITE_SETTINGS; cancelling or
     * dismissing the dialog clears the pending pair.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    /**
     * Reuses one Toast, so quick repeated taps replace the text shown instead of queuing several
     * toasts.
     */
    private void setToastText(String s)
    {
        if (toast == null)
            toast = Toast.makeText(Audioplayer_1614426048_bc8562f499.this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(s);
            toast.show();
        }
    }

    /**
     * A phone type of PHONE_TYPE_NONE means no telephony; a missing TelephonyManager is treated as
     * telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Collapses the spinner if the menu exists and clears any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1614426048_bc8562f499_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Leaving the screen, for example with the home button, stops playback unless
     * retainingInstance is set.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying())
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * When the activity comes back from the stopped state, an expandable list is refreshed
     * according to its stored status. EXPANDED expands again, and SAVED reloads the file with a
     * maximum age of 24 × 60 × 60 × 1000 = 86,400,000 ms; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audioplayer_1614426048_bc8562f499_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    /**
     * Stops playback when the screen is paused with the rotation it had at creation; a different
     * rotation is treated as a configuration change, so playback continues. For example, created
     * at ROTATION_0 and paused at ROTATION_0 stops playback, while paused at ROTATION_90 keeps it
     * playing.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        // The scroll row is stored and the retain flag cleared;
        // onRetainCustomNonConfigurationInstance sets the flag again if a configuration change
        // follows.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Completes a storage-permission request for codes 1 to 3 using pendingTrackIndex, and only
     * when the first result is a grant. The pending pair is cleared in every case, so a denial
     * drops the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves dialog and refresh state for onCreate. trackInfoItem is written only while a lookup is
     * running, and the scroll offset only while the track-info dialog is showing; otherwise
     * onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_PREF, trackInfoItem);

        outState.putString(LAST_BAD_7_HTML_PREF, lastErrorHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_PREF, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Read from the live dialog, so the restored dialog opens at the same place.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_PREF, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_PREF, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_PREF, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_PREF, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_PREF, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_PREF, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_PREF, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_PREF, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_PREF, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_PREF, playlistExpandable);
        outState.putString(STATUS_TEXT_PREF, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarButtonColor) {
        if (swatchColor != -1)
            toolbarColor = swatchColor;
    }

    /**
     * Builds the managed dialogs. The track-info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog, and both OK and cancel clear showingTrackInfo so the dialog is not
     * restored. Cancelling the progress dialog stops the running lookup and removes the dialog, so
     * it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only dismisses the dialog.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
                
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Stops playback on a real finish, but not when the instance is retained for a configuration
     * change; then it cancels any lookup and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainingInstance && audioService.isPlaying())
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        trackInfoLoader = null;
        trackInfoItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoViews() {
        // 2 is the value of DIALOG_TRACK_INFO.
        removeDialog(2);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        // onPrepareDialog scrolls to this offset after layout.
        trackInfoScrollY = 0;
    }
}
