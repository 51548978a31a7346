/*
 * Runs a soundboard screen that builds or loads a playlist of audio items, shows it in a
 * RecyclerView through PlaylistAdapter, and controls playback by sending play, pause, stop, next
 * and previous intents to a bound audio service. Playlists that can be expanded go through a
 * playlist manager service, and its load, expand, save and error broadcasts come back through
 * PlaylistManagerReceiver, which replaces the shown list. Player state and seek position arrive as
 * local broadcasts, and a separate cache service tracks downloads for each track. Long-press
 * actions set a track as ringtone, notification or alarm sound once the write-settings and storage
 * permissions are granted, keeping the pending request in pendingKind and pendingIndex across
 * dialogs and callbacks. Service binding and receiver registration happen in onStart and are
 * undone in onStop.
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
 * The activity serves as the click listener for the player buttons and as both the item and
 * context-menu listener for its adapter. refreshList passes this instance in all three roles when
 * it creates the PlaylistAdapter.
 */
public class Audio269561 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker. Its only use is in
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * -1 means the theme has not been read yet. onCreate fills it once from ThemeHelper, and the
     * share paths use it to name the theme when no track text is available.
     */
    int themeIndex = -1;
    private static boolean enabled = true;
    /**
     * Bundle keys shared by onSaveInstanceState and the restore block in onCreate. A value written
     * under one key is only found again under the same string, so both sides must change together.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_GOTO_CURRENT_TRACK = "fromNotification";
    /**
     * A resource id used directly as a case label in onOptionsItemSelected and as the item looked
     * up or removed in onCreateOptionsMenu.
     */
    private static final int REFRESH_PLAYLIST_MENU_ID = R.id.refresh;
    /**
     * Intent extra holding a track index to play on start. onCreate reads it with -1 as the
     * default, and -1 means no autoplay.
     */
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * These two action strings form the filter for SetRingtoneReceiver in onStart. A broadcast
     * reaches that receiver only if its action matches one of these strings exactly.
     */
    private static final String RINGTONE_SET = "com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR";
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings.
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Group ids for context-menu entries, which onContextItemSelected switches on. The ringtone,
     * notification and alarm groups are also used as permission request codes in
     * recordWithPermission, so changing their values changes which branch of
     * onRequestPermissionsResult runs.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_CACHE = 14;
    private static final int GROUP_STREAM = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE_CACHE = 19;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GOTO_CURRENT_TRACK_MENU_ID = R.id.goto_current_track;
    /**
     * A context-menu item with this id skips the group switch in onContextItemSelected and goes
     * straight to the base class.
     */
    private static final int ITEM_ID_STOP = -1;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. The
     * progress dialog id is also the trigger that starts a track-info lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The track-info fields are written by showTrackInfo, saved in onSaveInstanceState and
     * restored in onCreate. onPrepareDialog hides the row of any field that is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up, non-null only while a lookup runs. It is saved as a
     * parcelable, so after recreation the progress dialog's onPrepareDialog starts the lookup
     * again.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo and resetTrackInfo clear it.
     */
    TrackInfoTask task;
    /**
     * isNewBadHtml compares a live stream's uri with this value. A uri equal to it gets an empty
     * result instead of a new fetch. The value survives recreation through KEY_LAST_BAD_7_HTML.
     */
    volatile String lastBadHtml;
    /**
     * The last text passed to setTrackTitle, such as a player error message. It is saved and
     * reapplied in onCreate so the title line keeps it after recreation.
     */
    private String statusText;

    /**
     * The list on screen. It is replaced when the playlist manager broadcasts a loaded or expanded
     * list, and by the service's own instance in onServiceConnected when both describe the same
     * playlist.
     */
    private Playlist playlist;
    private PlaylistHolder playlistHolder;
    /**
     * The sound type and track index of a ringtone-style request waiting on a dialog, the settings
     * screen or a permission callback. -1 in both means nothing is pending, and every exit path
     * resets both to -1.
     */
    private int pendingKind = -1;
    private int pendingIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast, created lazily in setRepeatMode and reused, so quick repeated taps replace its
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    private int initialColor = 0xDFFFFFFF;
    private int initialStyle = 0xDFFFFFFF;
    /**
     * serviceBound follows the player connection callbacks. bindRequested is set before
     * bindService so a second onStart or playTrack does not bind again before onServiceConnected
     * arrives. onStop resets both flags.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareActionVisible = false;
    /**
     * Flipped by the blinker on each run to alternate the time label between visible and
     * invisible.
     */
    private boolean labelVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch views on that thread.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;
    /**
     * The display rotation seen in onCreate. onPause compares it with the current rotation: a
     * match means the pause is not caused by rotating the device, so playback is stopped.
     */
    private int rotationAtStartIndex = -1;
    /**
     * Track index taken from the starting intent. onServiceConnected or refreshList consumes it
     * once, whichever finds both the list and the service ready, and then resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    private AudioService audioService;
    private AudioCacheService audioCache;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The content view of the track-info dialog. It is inflated in onCreateDialog, filled in
     * onPrepareDialog, and read in onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * The title view, seek bar and time views are looked up lazily on first use. onStop and
     * playTrack clear some of them so the next use finds the current view again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * When true, track 0 is played once the service is bound and a list is present. onCreate
     * starts it as false, and each consumer clears it after acting.
     */
    private boolean pendingRefresh;
    private boolean playlistExpandable;
    /**
     * needRefreshAction decides whether the refresh item stays in the options menu. progressActive
     * remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean needRefreshAction;
    /**
     * Set when the system retains the activity across a configuration change. onDestroy and
     * onUserLeaveHint then leave playback running. onPause clears it.
     */
    private boolean retainingConfig;
    private boolean progressActive;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    boolean showingTrackInfo;
    /**
     * Binding to the player service hands this connection the service instance, and it reconciles
     * the service's playlist with the one shown here.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The service's onBind must return a ServiceBinder, or this cast throws
            // ClassCastException.
            ServiceBinder binder = (ServiceBinder)rawBinder;
            // The null check below covers a reference that yields no service.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // If the service has no list or an empty one, it receives this activity's list with
            // autoplay off, so binding alone never starts playback.
            if ((playlist != null) && (audioService != null))
            {
                Playlist p = audioService.getPlaylist();
                if ((p == null) || (p.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(p))
                {
                    //rebuilt playlist is same, update my list reference and
                    //rebind audio adapter to service's list
                    playlist = p;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    // The adapter is rebound to the service's list instance so rows show the index
                    // and state the service changes.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(p);
                }

                //autoplay a track requested by the starting intent
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The cache service instance comes from the same binder type as the player service.
            ServiceBinder binder = (ServiceBinder)rawBinder;
            audioCache = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            String previousFile = "Audio269561_cache.dat";
            // The current cache file is set before the merge, so mergeAndDelete folds the older
            // file named previousFile into the file now selected.
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.mergeAndDelete(previousFile);
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Losing the cache service also drops playlistHolder.
            cacheBound = false;
            playlistHolder = null;
        }
    };

    @Override
    public String[] getParentClassNamesArray()
    {
        // The class names come from a string array resource, so they can change without touching
        // this code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared ParentChecker for this activity with the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    //convenience method for analytics events
    private static String eventName()
    {
        // Lower-cases the type name and appends a suffix, producing "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio269561_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        // -1 means the swatch has no background color, so the previous toolbarColor is kept.
        if (bgColor != -1)
            toolbarColor = bgColor;
    }

    //==============================================================
    // Standard activity methods
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class runs first. The RecyclerView and its layout manager must exist before
        // refreshList or restoreListPosition touches them further down.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio269561_activity_title);

        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        // Set the layout manager to your recyclerview
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = ThemeHelper.getThemeColor(this);

        // Restores dialog and refresh state. trackInfoPending records whether a track-info dialog
        // was open or a lookup was running before recreation.
        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (gettingTrackInfo != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Reapplies a saved error or status line to the title view.
            if (statusText != null)
                setTrackTitle(statusText);
            progressActive = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent i = this.getIntent();
        if (i != null)
        {
            // With no extra, the default -1 leaves autoplay off.
            autoPlayTrackIndex = i.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            i.getBooleanExtra(KEY_GOTO_CURRENT_TRACK, false);
        }
        // maxAge stays 0 unless the branch below sets it to one day.
        long maxAge = 0;
        pendingRefresh = false;
        // When the playlist manager is idle, this run decides how the list is obtained. When it is
        // busy, the list arrives later through its broadcasts.
        if (!Audio269561_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The track type and file arrays decide whether the list must be expanded by the
            // manager or can be built here directly.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269561_track_types, R.array.Audio269561_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh start with no track-info state asks for a list at most one day old.
                // Example: with showingTrackInfo false and no lookup restored, maxAge is
                // DateUtils.DAY_IN_MILLIS. With a dialog restored, it stays 0.
                if (!showingTrackInfo && !trackInfoPending)
                    maxAge = DateUtils.DAY_IN_MILLIS;
                // Loading is asynchronous. On a fresh start playlist stays null until
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives, so code that runs before then must
                // handle a null list.
                loadPlaylist(maxAge);
            }
            else
            {
                //create playlist from resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Uses the same id string as expandPlaylist, and the list is built synchronously
                // from the title, description, file and type arrays.
                builder.id = "Audio269561/playlist_7";
                builder = builder.addTracks(this, R.array.Audio269561_track_files, R.array.Audio269561_track_titles, R.array.Audio269561_track_descriptions, R.array.Audio269561_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();
                // A fixed list is ready at once, so the adapter can be attached immediately.
                refreshList();
            }
        }
        else
        {
            //the playlist manager is already loading or expanding
            if (savedInstanceState == null)
            {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio269561_track_types, R.array.Audio269561_track_files);
                playlistExpandable = needRefreshAction;
            }
            // While an expansion is running, the refresh indicator is shown. If the menu does not
            // exist yet, showRefreshItem defers this through progressActive.
            if (Audio269561_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,(LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Records the starting rotation so onPause can tell a rotation apart from leaving the
        // screen.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotationAtStartIndex = display.getRotation();

    }

    /**
     * If the menu item exists, its action view is expanded now and progressActive becomes false.
     * Otherwise progressActive becomes true and onCreateOptionsMenu calls this method again.
     * Example: called from onCreate before the menu exists sets true, then onCreateOptionsMenu
     * finds the item, expands it and sets false.
     */
    private void showRefreshItem()
    {
        boolean active = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            active = false;
        }
        progressActive = active;
    }

    /**
     * Collapses the indicator if the menu exists and always clears the deferred flag, so a later
     * onCreateOptionsMenu does not show it again.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
    }

    private void savePlaylist()
    {
        // The list goes to the manager through a static setter, not inside the intent. It is set
        // before startService so the service finds it when it handles SAVE.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269561.PlaylistManager.action.SAVE", null, this, Audio269561_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269561_playlist.json");
        Audio269561_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        // maxAgeMillis tells the manager how old a saved file may be.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269561.PlaylistManager.action.LOAD", null, this, Audio269561_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269561_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Uses the application context, so the request does not hold this activity.
        Intent i = new Intent("com.dranenix.voicesofmlbb.Audio269561.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio269561_PlaylistManager.class);
        // Hands the manager an empty list with the same id and modes as the list built in
        // onCreate. The manager fills it from the resource ids added below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio269561/playlist_7";

        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = this.currentShuffleMode();
        builder.repeatMode = this.currentRepeatMode();
        builder.className = this.getClass().getName();

        Audio269561_PlaylistManager.setCurrentPlaylist(builder.build());

        //add res id's so the playlist manager can expand the playlist
        i.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269561_track_files);
        i.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269561_track_titles);
        i.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269561_track_descriptions);
        i.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269561_track_types);

        //add filename and the flag to save after expansion
        i.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269561_playlist.json");
        // With this flag the manager also writes the expanded list to the file, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        i.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(i);
        // Starts the refresh animation. PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it
        // again.
        showRefreshItem();
    }

    /**
     * Attaches or rebinds the adapter, scrolls back to the saved row, and starts a requested
     * track. Playback starts only when the service is stopped, or paused on a different list, so a
     * paused session of this list is not restarted.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269561));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // The saved index applies to whichever list is now attached, because saveListPosition runs
        // before an expand.
        restoreListPosition();
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrackIndex >= 0)
            {
                // Example: the service is paused on another playlist with autoPlayTrackIndex 2, so
                // track 2 plays. If it is paused on this list, nothing starts, but the index is
                // still consumed.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without a pending refresh nothing plays, and the flag is left as it is.
                if (!pendingRefresh)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            // Reached only when the service is bound, so a refresh requested before binding stays
            // pending for onServiceConnected.
            pendingRefresh = false;
        }
    }

    /**
     * Reads the stored mode name, with OFF as the default. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The result is
     * null only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    /**
     * Preferences win. The list, then the service, then OFF are used only when loadRepeatMode
     * returns null.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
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
     * Always yields SEQUENTIAL, so every list built or loaded here is set to sequential order.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * getPreferences uses a file private to this activity. A missing value scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example an empty list, and that case is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    // commit writes synchronously, so the index is on disk before an expand or a
                    // recreation reads it back.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds share text from an item: the title, then any non-empty artist, album and year in
     * parentheses, then the uri for remote items. Example: title "T", artist empty, album "A",
     * year "Y" gives "T (A, Y)". With no title, the uri alone is used. The result always passes
     * through the listening_to format.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            description = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            if (hasArtist || hasAlbum || hasYear)
            {
                description += " (";
                if (hasArtist)
                {
                    description += artist;
                    if (hasAlbum)
                        description += ", " + album;
                    if (hasYear)
                        description += ", " + year;
                }
                else
                {
                    if (hasAlbum)
                    {
                        description += album;
                        if (hasYear)
                            description += ", " + year;
                    }
                    else if (hasYear)
                        description += year;
                }
                description += ")";
            }
            if (item.isRemote())
            {
                if (description.length() > 0)
                    description += " ";
                description += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
            description = item.uri;

        description = getString(R.string.listening_to, description);
        return description;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True when the service holds the same playlist as this screen, whatever its play state. A
        // missing service or list gives false.
        boolean matchingPlaylist = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
        return matchingPlaylist;
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Before API 23 the write-settings permission is granted at install, so the method answers
        // true.
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony()
    {
        // Without a TelephonyManager the device is assumed to have telephony. Otherwise a phone
        // type of PHONE_TYPE_NONE means it does not.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isCachedFilePresent(String fileName)
    {
        // Called from CacheSyncTask's background thread. It is false when the cache is unbound,
        // the name is null or empty, or no file exists at the cache's local path.
        return (audioCache != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCache.getLocalPath(fileName)).exists();
    }

    /**
     * Runs a ringtone, notification or alarm request once WRITE_EXTERNAL_STORAGE is held.
     * Otherwise it asks for the permission, with an explanation dialog first when Android
     * recommends one. kind and itemId are stored first so the permission callback can finish the
     * request.
     */
    private void recordWithPermission(int kind, int itemId)
    {
        pendingKind = kind;
        pendingIndex = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation dialog; its Ok button requests the permission
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingKind becomes the request code, so
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio269561.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingKind);
                                break;
                            }
                            default: //negative button or Cancel
                            {
                                pendingKind = -1;
                                pendingIndex = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new  DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingKind = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // Returns with pendingKind and pendingIndex still set, because
                // onRequestPermissionsResult needs them.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, kind);
                return;
            }
        }
        else
        {
            //we have WRITE_EXTERNAL_STORAGE, and can write the file we need.
            switch (kind)
            {
                // The group id maps to the RingtoneManager type passed to setAsSound.
                case GROUP_RINGTONE:
                {
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case GROUP_NOTIFICATION_SOUND:
                {
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case GROUP_ALARM_SOUND:
                {
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            //clear pending vars
            pendingKind = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     * Dismissing the dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Explains why write-settings access is needed, then opens the system screen for this package
     * on OK. The answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS, with kind and
     * index kept in the pending fields.
     */
    private void requestWriteSettings(int kind, int index)
    {
        pendingKind = kind;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default://negative button pressed or Cancel
                    {
                        pendingKind = -1;
                        pendingIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingKind = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog drops them.
     * onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                                // reopening the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        });
                 builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                 {
                     @Override
                     public void onCancel(DialogInterface dialogInterface)
                     {
                         showingTrackInfo = false;
                     }
                 });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog pBar = new ProgressDialog(this);
                pBar.setMessage(getString(R.string.getting_track_info));
                pBar.setIndeterminate(true);
                pBar.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next lookup builds a fresh one.
                        if (Audio269561.this.task != null)
                        {
                            task.cancel(true);
                            task = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pBar;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
     protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Fills each row from its field. A heading, its divider line and its text are shown
        // together when the value is non-empty and hidden together otherwise.
        if (id == DIALOG_TRACK_INFO)
        {
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                View heading;
                View header;
                TextView text;

                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (title != null)
                    title.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));

                heading = trackInfoView.findViewById(R.id.artist_heading);
                header = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                header = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                header = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                header = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                header = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the
                        // description. Before layout, the offset saved in trackInfoScrollY would
                        // have no content to scroll into.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Showing the progress dialog is what starts the lookup, including the restart after
            // recreation when gettingTrackInfo was restored.
            if (gettingTrackInfo != null)
            {
                final AudioItem item = gettingTrackInfo;
                if (item.type.isLiveStream())
                {
                    // A live stream uri equal to lastBadHtml is not fetched again. The dialog is
                    // shown at once with an empty result.
                    if (isNewBadHtml(item.uri))
                    {
                        gettingTrackInfo = item;
                        // Live streams are queried through a download listener. Other items use a
                        // TrackInfoCallback.
                        Downloader.DownloadListener listener = new Audio269561TrackDownloadListener(this, item);
                        task = new StreamInfoTask(listener);
                        ((StreamInfoTask)task).execute(item.uri);
                    }
                    else
                    {
                        // A repeated uri skips the network and shows the dialog with the shared
                        // empty result.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else
                {
                    gettingTrackInfo = item;
                    TrackInfoCallback listener = new Audio269561TrackInfoLoadedCallback(this, item);
                    if (item.isAsset())
                    {
                        task = new AssetTrackInfoTask(listener);
                        try
                        {
                            // Asset names are resolved inside the playlist's folder when one is
                            // set. Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3". A
                            // null or empty folder uses the uri as it is.
                            String assetName = item.uri;
                            String folder = playlist.folder;
                            if ((folder != null) && (!"".equals(folder)))
                                assetName = folder + "/" + assetName;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the empty-result path below.
                            AssetFileDescriptor assetFD = this.getAssets().openFd(assetName);
                            ((AssetTrackInfoTask)task).execute(assetFD);
                        }
                        catch (IOException e)
                        {
                            // The lookup state is cleared before the post, so a save in between
                            // does not restart it. Showing the result is posted so it runs after
                            // this prepare call returns.
                            e.printStackTrace();
                            task = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, DownloadResult.empty());

                                    }
                                });
                        }
                    }
                    else
                    {
                        // Remote items that are not live streams are read from their uri.
                        task = new StreamTrackInfoTask(listener);
                        ((StreamTrackInfoTask)task).execute(item.uri);
                    }
                }
            }
            else
            {
                // With no item to look up, the progress dialog is removed in a posted runnable,
                // after the current show completes.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
            }
        }
    }

    private boolean isNewBadHtml(String html)
    {
        // A null lastBadHtml makes every non-null uri new. A null uri is never new.
        boolean isNew = ((html != null) && (!html.equals(lastBadHtml)));
        return isNew;
    }

    //fills the track info fields and shows the track info dialog on the handler's thread
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // Cleared on the caller's thread right away, before the posted runnable runs, so a save in
        // between cannot restart the lookup.
        task = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown, so only one
                    // of them is on screen.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String description = "";
                    // The result is compared by reference with the shared empty instance. Any
                    // other result, including one with blank fields, takes the detailed branch.
                    if ((result != null) && (result != DownloadResult.empty()))
                    {
                        final String CRLF = System.getProperty("line.separator");
                        String info = result.getSongTitle();
                        // Example: title "T" and song title "S" give "T", two line separators,
                        // then "S". An empty song title leaves just "T".
                        if (info.length() > 0)
                            trackInfoTitle = item.title + CRLF + CRLF + info;
                        else
                            trackInfoTitle = item.title;
                        // A nonzero status selects the online text. Listener counts and bitrate
                        // follow, each on its own line in the row shown under trackInfoShoutcast.
                        description = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + CRLF
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + CRLF
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + CRLF
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + CRLF
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                        trackInfoTitle = item.title;
                    trackInfoShoutcast = description;
                    // Artist, album and year are blanked, so their rows are hidden. The scroll is
                    // reset so the dialog opens at its top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Moves this list's current index even when no service is bound. It then hands the list to the
     * service and starts playback of the item the adapter holds at that index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // With no adapter or no item at that index, nothing is sent to the service.
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index): null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // The play action and target class come from the bound service, so the intent reaches
            // the same service that holds the list.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
            this.startService(startIntent);
            // Dropped so setTrackTitle looks up the title view again the next time it runs.
            trackTitleView = null;
            // Binds here too, so a play started before onStart's bind completes still gets a
            // connection. bindRequested keeps onStart from binding a second time.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid index, not a live stream,
     * and telephony for ringtones. If every check passes, SetRingtoneService gets the item, its
     * folder and the type. Each failure shows its own toast.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // A negative index is ignored.
        if (index < 0)
            return;
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269561");
    }

    /**
     * The track index goes in as each entry's item id and the action as its group id.
     * onContextItemSelected reads both back. Ringtone also needs telephony, and an invalid index
     * adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId)
    {
        if ((playlist != null) && (playlist.isValidIndex(itemId)))
        {
            AudioItem item = playlist.getItem(itemId);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if ((ringtoneAllowed) && (hasTelephony()))
                menu.add(GROUP_RINGTONE, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(GROUP_NOTIFICATION_SOUND, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(GROUP_ALARM_SOUND, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(GROUP_SHARE, itemId, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon when enabled, and removed
        // otherwise.
        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                int flags = MenuItem.SHOW_AS_ACTION_ALWAYS;
                shareItem.setShowAsAction(flags);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(flags);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);


        // Keeps a handle on the refresh item for showRefreshItem and hideRefreshItem, and replays
        // an expansion that was requested before the menu existed.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(REFRESH_PLAYLIST_MENU_ID);
            if (progressActive)
                showRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(REFRESH_PLAYLIST_MENU_ID);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the repeat submenu entry matching currentRepeatMode each time the menu opens. A mode
     * other than ONE_TRACK or ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            final SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = repeatMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        Playlist.RepeatMode repeatMode;
        Intent serviceIntent;
        // Cases that leave handled false fall through to super.onOptionsItemSelected below.
        boolean handled = true;
        switch (itemId)
        {
            case REFRESH_PLAYLIST_MENU_ID:
            {
                // The row position is saved before the expand, so refreshList can scroll back to
                // it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269561");
                break;
            }

            case GOTO_CURRENT_TRACK_MENU_ID:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Share text comes from the service's now-playing text while it is active, ignoring
            // the no_track placeholder, plus the uri for remote items. Otherwise it comes from
            // this list's current item. With neither, the theme name fills the listening_to
            // message.
            case R.id.share:
            {
                String msg = "";
                if ((audioService != null) && (audioService.isActive()))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                        msg = getString(R.string.listening_to, title);
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.isRemote()))
                    {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    msg = describeItem(playlist.getCurrentItem());
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
            }
            // Both shuffle entries leave handled false, so the base class decides their outcome.
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat entries apply only when a list exists. A null message means no toast.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
                break;
            }

            default:
            {
                handled = false;
            }
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Applies the mode to the service and the list and stores its name under REPEAT_MODE, which
     * loadRepeatMode reads back. The toast shows only for non-empty text and reuses the single
     * toast field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showToast)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((showToast != null) && (showToast.length() > 0))
        {
            if (showToast != null)
            {
                if (showToast.length() > 0)
                {
                    if (toast == null)
                        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                    if (toast != null)
                    {
                        toast.setText(showToast);
                        toast.show();
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are refreshed on restart. An EXPANDED status triggers a new
        // expansion, SAVED reloads a file up to one day old, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio269561_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The framework calls this only when the activity is being recreated for a configuration
        // change, between onStop and onDestroy, so the flag tells onDestroy to keep playback
        // going.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time, so the restored dialog
        // reopens at the same place.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, progressActive);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Example: started at rotation 0 and paused at rotation 0, so playback stops. If the
        // device turns to rotation 1 first, the values differ, playback continues, and the
        // recreated activity records rotation 1.
        boolean playing = (audioService != null) && (audioService.isPlaying());
        if (playing)
        {
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null)
            {
                int rotation = display.getRotation();
                if (rotationAtStartIndex == rotation)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
            }
        }
        saveListPosition();
        // Cleared on every pause. A configuration change sets it again later through
        // onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type preference is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the soundboard service with a start action and a player type extra. bindRequested
        // blocks a repeat bind until onStop resets it.
        if ((!serviceBound) && (!bindRequested))
        {
            bindRequested = true;

            Intent startIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // sets the field back to null, so every start registers it exactly once.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(RINGTONE_SET);
            intentFilter.addAction(RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269561.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if ((playlistExpandable) && (!Audio269561_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start finds the current ones.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public void onDestroy()
    {
        if (audioService != null)
        {
            // Playback stops on a real destroy but not when the activity is being recreated for a
            // configuration change.
            if (!retainingConfig)
            {
                //stop background service
                boolean playing = audioService.isPlaying();
                if (playing)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
            }
        }
        if (task != null)
        {
            task.cancel(true);
            task = null;
        }
        gettingTrackInfo = null;
        // The service reference is cleared before the base class tears down the activity.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Leaving through home or a similar user action stops playback, unless the activity is
        // being recreated.
        boolean playing = (audioService != null) && audioService.isPlaying();
        if (playing && !retainingConfig && (audioService != null))
        {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            this.startService(serviceIntent);
        }
    }

    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            Intent serviceIntent;
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at this list's current index, or 0 when there is no list.
                    int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", startIndex);
                    serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    this.startService(serviceIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269561");
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Previous and next go to the service when it plays this list. Otherwise only the
                // list's own index moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist())
                {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode)
                {
                    case OFF:
                    {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // For entries built by onCreateItemContextMenu, the item id is the track index and the
        // group selects the action. Unknown groups and ITEM_ID_STOP go to the base class, and
        // every handled case returns true.
        int itemId = menuItem.getItemId();
        if (itemId != ITEM_ID_STOP)
        {
            int groupId = menuItem.getGroupId();
            switch (groupId)
            {
                case GROUP_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            // showDialog leads to onPrepareDialog, which starts the lookup for
                            // this item.
                            gettingTrackInfo = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                     }
                    break;
                }
                case GROUP_RINGTONE:
                {
                    if (ringtoneAllowed)
                    {
                        // Write-settings access is obtained first. recordWithPermission then
                        // obtains storage access, through onActivityResult when the settings
                        // screen was needed.
                        if (canWriteSettings())
                            recordWithPermission(GROUP_RINGTONE, itemId);
                        else
                            requestWriteSettings(GROUP_RINGTONE, itemId);
                    }
                    break;
                }
                case GROUP_NOTIFICATION_SOUND:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            recordWithPermission(GROUP_NOTIFICATION_SOUND, itemId);
                        else
                            requestWriteSettings(GROUP_NOTIFICATION_SOUND, itemId);
                    }
                    break;
                }
                case GROUP_ALARM_SOUND:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            recordWithPermission(GROUP_ALARM_SOUND, itemId);
                        else
                            requestWriteSettings(GROUP_ALARM_SOUND, itemId);
                    }
                    break;
                }
                case GROUP_SHARE:
                {
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null)
                            {
                                String msg = describeItem(item);
                                if (msg.length() == 0)
                                    msg = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            this.startActivity(intent);
                    }
                    break;
                }
                case GROUP_DOWNLOAD:
                case GROUP_DOWNLOAD_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        // Only cacheable items that are not live streams are downloaded.
                        if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream()))
                        {
                            Intent cacheIntent;
                            if (groupId == GROUP_DOWNLOAD_PLAY)
                            {
                                //the play intent is handed to the cache service to start playback after the download
                                int requestCode = IdGenerator.nextId();
                                Playlist pl = playlist;
                                String title = item.title;
                                cacheIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, Audio269561.this, AudioService.class);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemId);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                                if (pl != null)
                                    cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", pl.id);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269561_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty())
                                    cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);

                                // A second PendingIntent, with its own id, lets the player reload
                                // the saved list file when it acts on the play intent.
                                Intent playlistIntent = Audio269561_PlaylistManager.createLoadIntent(Audio269561.this, "Audio269561_playlist.json");
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio269561.this, IdGenerator.nextId(), playlistIntent, 0));

                                PendingIntent playIntent = PendingIntent.getService(Audio269561.this, requestCode, cacheIntent, 0);
                                if (playIntent != null)
                                {
                                    // A bound cache service receives the download directly.
                                    // Otherwise the request goes to the cache service as an intent
                                    // through the application context.
                                    if (audioCache != null)
                                        audioCache.startDownload(item.uri, false, true, playIntent);
                                    else
                                    {
                                        cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, Audio269561.this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
                                        cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", playIntent);
                                        Audio269561.this.startService(cacheIntent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Soundboard", "Play", "Audio269561");
                                }
                                else
                                    Toast.makeText(Audio269561.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                if (audioCache != null)
                                {
                                    audioCache.download(item.uri);
                                }
                                else
                                {
                                    //the cache service is not bound, so call its intent directly
                                    cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, Audio269561.this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                    Audio269561.this.startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case GROUP_CANCEL_DOWNLOAD:
                {
                    // Cancelling needs the bound cache. Without it the entry does nothing.
                    if ((playlist != null) && (audioCache != null))
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            audioCache.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case GROUP_CACHE:
                case GROUP_STREAM:
                {
                    playTrack(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269561");
                    break;
                }
                case GROUP_PAUSE:
                {
                    // Pause and stop act only when the service plays this list and the track is
                    // playable. isPlayingThisPlaylist already confirms the list and service are
                    // non-null.
                    if ((isPlayingThisPlaylist()) && (playlist.isPlayable(itemId)))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case GROUP_STOP:
                {
                    if ((isPlayingThisPlaylist()) && (playlist.isPlayable(itemId)))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case GROUP_REWIND:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;
                        // On the service's own list, playback seeks to 0 and the cache progress is
                        // reset. For another list only the cache progress is reset. Rows are
                        // redrawn when either applies.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCache != null)
                                audioCache.setCacheProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        else if (audioCache != null)
                        {
                            audioCache.setCacheProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case GROUP_DELETE_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            if (audioCache != null)
                                audioCache.deleteCache(item.uri);
                            else
                            {
                                //the cache service is not bound, so call its intent directly
                                Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        else
            return super.onContextItemSelected(menuItem);
        return true;
    }

    //==============================================================
    // Standard activity methods
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                // Back from the settings screen, a granted permission resumes the stored request,
                // which now goes on to the storage check. A refusal drops it.
                if (canWriteSettings())
                {
                    if ((pendingKind != -1) && (pendingIndex != -1))
                        recordWithPermission(pendingKind, pendingIndex);
                }
                else
                {
                    pendingKind = -1;
                    pendingIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        //grantResults array is empty when interrupted.

        switch (requestCode) {
            case GROUP_RINGTONE :
                // The request code is the sound group chosen in recordWithPermission. grantResults
                // is empty when the request is interrupted, so its length is checked first.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, set the sound
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, set the sound
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case GROUP_ALARM_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted, set the sound
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                //handle other permissions here
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        //clear pending vars
        pendingKind = -1;
        pendingIndex = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the banner when the base class reports that ads may now load.
        AdManager.loadBanner(this,(LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    //hands the new playlist to the service, keeping the service's current track if it plays the same list
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list. When the service has a list, the new
        // list takes over the service's current track and playback state before replacing it.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // If the service's list does not match the shown one and is not the same as the
                // new one, the service keeps its own list.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index does not point at its current item, the index is
                    // found in the new list by item and then by uri. Example: the service plays a
                    // track held at index 3 that the new list has at 5, so index becomes 5. An
                    // index not found stays -1 and is not applied.
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied so rows show playing or paused as before.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's list.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                // A state change redraws every row, so the adapter can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek bar's maximum is reset from the service's duration on each position
                // update, then progress and the elapsed-time label follow the broadcast position,
                // which defaults to 0.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(position));
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                return;
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action))
            {
                // A player error message replaces the title line and is kept in statusText.
                String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            boolean attachNewList = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio269561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because it compares the service's list
                // with the list shown until now.
                attachNewList = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();
                Playlist p = Audio269561_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    // The loaded list takes the screen's current repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    // The loaded list is written back through the manager, now carrying those
                    // modes.
                    savePlaylist();
                    if (attachNewList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.Audio269561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                //start expanding service
                expandPlaylist();
            }
            else if ("com.dranenix.voicesofmlbb.Audio269561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, except that no save is requested, because the expand
                // request already asked the manager to save. The refresh indicator is hidden
                // afterwards.
                attachNewList = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();
                Playlist p = Audio269561_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    if (attachNewList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.dranenix.voicesofmlbb.Audio269561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                //nothing to do
            }
            else if ("com.dranenix.voicesofmlbb.Audio269561.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stateName = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (stateName != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action))
            {
            }
            else if (RINGTONE_ERROR.equals(action))
            {
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three types used by setAsSound.
     */
    private String soundTypeName(int soundType)
    {
        int resourceId = R.string.ringtone;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        String name = getString(resourceId);
        return name;
    }

    private void setTrackTitle(String message)
    {
        // The text is stored before the view is touched, so it is saved even when the title view
        // cannot be found yet.
        statusText = message;
        if (trackTitleView == null)
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(message);
    }

    /**
     * Once started, it reposts itself on the seek bar every 1000 ms while the service reports
     * playing, so the loop ends by itself on pause or stop. A position of -1 sets the progress to
     * -1 and the label to "0:00".
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each run sets the time label from labelVisible and then flips the flag. Starting from false,
     * the first run hides the label and the second shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Reconciles each track's cache record with the files on disk, the cache preferences and the
     * service's play state, then redraws the rows if anything changed. activity must be set before
     * execute. doInBackground reads the activity's fields off the main thread and checks
     * isCancelled between tracks.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio269561 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] args)
        {
            //sync cache states with the playlist and the service
            boolean changed = false;
            Playlist p = activity.playlist;
            if ((p != null) && (activity.audioCache != null))
            {
                // The preferences are read once per run, so all tracks are judged against the same
                // settings.
                boolean cachePreference = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                AudioItem currentItem;
                if (activity.audioService != null)
                {
                    boolean isMyService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the comparison target is the empty
                    // item, so no track in this list counts as current.
                    currentItem = (isMyService) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCache.isInCache(uri))
                            {
                                CacheItem cacheItem = activity.audioCache.getCacheItem(uri);
                                // A record marked downloaded is unmarked when caching is off or
                                // its file is missing. A record in state DOWNLOADED but not marked
                                // is marked if caching is on and the file exists, and reset to
                                // NONE otherwise.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cachePreference && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCache.markDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (cachePreference && activity.isCachedFilePresent(cacheItem.fileName))
                                            activity.audioCache.markDownloaded(uri, true);
                                        else
                                            activity.audioCache.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks start downloading when auto-download is on. A
                                // track shown as playing or streaming that is not the service's
                                // current track of this list is set to STOPPED.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && (!item.type.isLiveStream()))
                                        activity.audioCache.download(item.uri);
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    if (!isMyService || !isCurrentItem)
                                    {
                                        activity.audioCache.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. Any other service state
                            // continues without counting a change.
                            if (isMyService && isCurrentItem)
                            {
                                //update current item's cache state
                                if (activity.audioService.isPlaying())
                                    activity.audioCache.setCacheStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                else if (activity.audioService.isPaused())
                                    activity.audioCache.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags are reconciled. Play states are
                    // left untouched, and tracks needing no fix are skipped with continue.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCache.isInCache(uri))
                            {
                                CacheItem cacheItem = activity.audioCache.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (cachePreference && activity.isCachedFilePresent(cacheItem.fileName))
                                        continue;
                                    activity.audioCache.markDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cachePreference && activity.isCachedFilePresent(cacheItem.fileName))
                                        activity.audioCache.markDownloaded(uri, true);
                                    else
                                        activity.audioCache.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cache = activity.audioCache;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean, so this cast and the unboxing below cannot
            // fail. A cancelled task leaves the rows as they are.
            Boolean changed = (Boolean)result;
            if (!isCancelled())
            {
                if (changed && (activity.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void resetTrackInfo()
    {
        task = null;
        gettingTrackInfo = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoView()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }
}
