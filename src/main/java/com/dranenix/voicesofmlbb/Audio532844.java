/*
 * Drives a soundboard screen that lists audio tracks in a RecyclerView and plays them through a
 * bound audio service, while a separate playlist-manager service loads, expands and saves the
 * playlist as JSON and reports back by local broadcasts. The playlist is either built directly
 * from resource arrays or, when expandable, loaded from file and re-expanded from resources on
 * refresh; each new copy is pushed to the service through syncServicePlaylist and drawn by
 * refreshList. Long-pressing a row offers ringtone, notification or alarm, which passes a
 * write-settings screen and a storage permission request before SetRingtoneService is started.
 * Lifecycle calls must pair up: onStart binds the service and registers receivers, onStop saves,
 * unbinds and unregisters, and playback is stopped when the user leaves without a configuration
 * change. Track-info dialog content lives in fields saved with the instance state so it survives
 * recreation.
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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click listener, row-click listener and context-menu listener, which is
 * why refreshList passes this to PlaylistAdapter several times; row actions arrive through
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio532844 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the parent screen, passing this activity and the "material" key.
     */
    private static ParentChecker parentReachability = new ParentChecker();
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only in audioConnection.onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so nearly every playback path checks it for null: clicks, broadcasts and menu
     * actions can arrive before the connection exists.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop; its loops check isCancelled once per track, so a
     * cancellation takes effect between items rather than mid-item.
     */
    private Audio532844.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Running lookup behind the progress dialog; cleared by showTrackInfo, finishTrackInfoLoad,
     * the progress dialog's cancel listener, the asset-open failure path and onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. It is saved as a Parcelable, so after recreation onCreate
     * knows a lookup was still running and loads the playlist with a zero max age instead of the
     * 24-hour one.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    /**
     * The trackInfo text fields feed the sections of dialog 2; each is saved and restored across
     * recreation, and a null or empty value makes onPrepareDialog hide that section's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared by isNewFailureUrl: a live stream whose URL equals this value skips the network
     * lookup and opens the dialog straight away with an empty result.
     */
    volatile String lastFailedUrl;
    /**
     * True while dialog 2 is up; set by showTrackInfo and cleared by the dialog's OK and cancel
     * handlers. It gates both the scroll capture in onSaveInstanceState and the filling of the
     * views in onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * Playlist drawn by the list; replaced wholesale when the manager broadcasts a load or an
     * expansion, or by the service's own instance when the service already holds the same
     * playlist.
     */
    private Playlist playlist;
    private PlaylistHolder pendingAction;
    /**
     * Whether the track list comes from a JSON file that can be re-expanded from resources, as
     * decided by Playlist.isExpandable; only then is the playlist saved in onStop and re-read in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item; otherwise it removes the item and
     * clears refreshMenuItem.
     */
    private boolean needRefresh;
    /**
     * Records that the refresh spinner was asked for while no menu item existed, so
     * onCreateOptionsMenu starts it once the menu is built; it is saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready; consumed by
     * whichever of onServiceConnected and refreshList sees both first, and only after
     * autoPlayIndex has been checked.
     */
    private boolean startPlaybackPending;
    /**
     * Null until the menu is built or when the refresh item was removed; the spinner helpers fall
     * back to refreshSpinning whenever it is null.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found lazily by setTrackTitle and set back to null in onStop and playTrack, so the next call
     * looks the view up again.
     */
    private TextView trackTitleView;
    /**
     * Found lazily when a position broadcast arrives and cleared in onStop; its maximum is reset
     * to the service's duration on every position update.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Last text put in the title view, kept so onSaveInstanceState can store it and onCreate can
     * show it again; error messages from the service end up here too.
     */
    private String statusText;
    /**
     * Request remembered across the write-settings screen and the permission dialogs; -1 in either
     * field means nothing is pending. The type uses menu numbering 1, 2, 3, which reaches
     * setAsSound as 1, 2, 4.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    /**
     * -1 until onCreate reads the theme colour index; used to name the theme in share text when no
     * track description is available.
     */
    int colorIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Preferences key for the first fully visible row; saveListPosition writes the same string
     * literally, so the two must stay equal.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    /**
     * These flags decide which long-press entries are added and which selections are acted on; the
     * ringtone entry additionally requires a phone.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Row to play on launch, read from the AutoPlayTrack extra; -1 means none. Whichever of
     * onServiceConnected and refreshList first sees both service and playlist plays it and resets
     * this to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Display rotation at creation; onPause stops playback only when the rotation is unchanged,
     * since a changed rotation means the screen is being rebuilt rather than left.
     */
    private int startRotationIndex = -1;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread even when a lookup result arrives from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility the blinker applies on its next tick; starting false means the first tick hides
     * the label.
     */
    private boolean timeVisible = false;
    private int pendingSeekPosition = -536870913;
    private int pendingDuration = -536870913;
    /**
     * audioServiceBound marks a live connection; serviceBindRequested marks a bind call in flight,
     * so a second onStart before onServiceConnected does not bind twice.
     */
    private boolean audioServiceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs only for a configuration change,
     * and reset in onPause; onDestroy and onUserLeaveHint skip stopping playback while it is true.
     */
    private boolean configChanging;
    /**
     * Adopts or seeds the service's playlist once bound, then starts any playback the screen asked
     * for before the connection existed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; all playlist steps below run only
            // when this yields a non-null service and the screen already has a playlist.
            Audio532844.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio532844.this.audioServiceBound = true;
            if(Audio532844.this.playlist != null && Audio532844.this.audioService != null) {
                Playlist servicePlaylist = Audio532844.this.audioService.getPlaylist();
                // A service already holding a non-empty playlist is treated as the authority: if
                // it is the same playlist, its instance replaces ours so its current index and
                // state carry over; if it is a different one, nothing is handed over at this step.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Audio532844.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio532844.this.playlist = servicePlaylist;
                        Audio532844.this.audioService.playerType = 1;
                        Audio532844.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio532844.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is seeded with ours, with the same
                    // player type 1 and auto-play off used by every other hand-over in this class.
                    Audio532844.this.audioService.setPlaylist(Audio532844.this.playlist);
                    Audio532844.this.audioService.playerType = 1;
                    Audio532844.this.audioService.setAutoPlay(false);
                }

                // A launch-time row takes priority over startPlaybackPending; both are cleared
                // here so a later refreshList does not start playback a second time.
                if(Audio532844.this.autoPlayIndex >= 0) {
                    Audio532844.this.playTrack(Audio532844.this.autoPlayIndex);
                    Audio532844.this.autoPlayIndex = -1;
                    Audio532844.this.startPlaybackPending = false;
                    return;
                }

                if(Audio532844.this.startPlaybackPending) {
                    Audio532844.this.playTrack(0);
                    Audio532844.this.startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its reference until onDestroy, which is why
            // playTrack rebinds when it finds the flag false.
            Audio532844.this.audioServiceBound = false;
        }
    };
    /**
     * On connection the cache service is pointed at the shared cache file first and then told to
     * merge in and delete this screen's own cache file; both calls repeat on every reconnection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio532844.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio532844.this.cacheBound = true;
            Audio532844.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio532844.this.cacheService.mergeAndDelete("Audio532844_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio532844.this.cacheBound = false;
            // Any pending action is dropped together with the connection.
            Audio532844.this.pendingAction = null;
        }
    };
    // Toggles the visibility of the current time label on each tick
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Audio532844.this.currentTimeView != null) {
                // 0 and 4 are View.VISIBLE and View.INVISIBLE; INVISIBLE keeps the label's space,
                // so the layout does not shift while it blinks.
                Audio532844.this.currentTimeView.setVisibility(Audio532844.this.timeVisible ? 0 : 4);
                Audio532844.this.timeVisible = !Audio532844.this.timeVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time label from the service and reposts itself every second, but
     * only while the service reports playing, so the loop ends by itself once playback stops or
     * pauses and must be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio532844.this.audioService != null) {
                if(Audio532844.this.seekBar != null) {
                    int position = Audio532844.this.audioService.getCurrentPosition();
                    // -1 means the service has no position to report; the label then reads 0:00
                    // instead of a formatted time.
                    if(position != -1) {
                        Audio532844.this.seekBar.setProgress(position);
                        Audio532844.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio532844.this.seekBar.setProgress(position);
                        Audio532844.this.setCurrentTimeText("0:00");
                    }

                    if(Audio532844.this.audioService.isPlaying()) {
                        Audio532844.this.seekBar.postDelayed(Audio532844.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio532844_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that item changes do not alter its own dimensions, so
        // updates avoid a full relayout of the parent.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.colorIndex == -1) {
            this.colorIndex = ThemeHelper.getThemeColor(this);
        }

        boolean gettingTrackInfo = false;
        // Keys here must match onSaveInstanceState; a non-null GettingTrackInfo item means a
        // lookup was running, which changes the max age chosen below.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                // setTrackTitle stores the text again and looks the view up, so restored status
                // text reappears immediately.
                this.setTrackTitle(this.statusText);
            }

            // A spinner that was pending before recreation is started again once the new options
            // menu exists.
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            // -1 when the extra is absent; it is consumed later, once the service is connected and
            // the playlist built.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        this.startPlaybackPending = false;
        // When the manager is already loading or expanding, no second request is started; the
        // outcome reaches this instance through the playlist receiver registered in onStart.
        if(!Audio532844_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio532844_track_types, R.array.Audio532844_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                // A zero max age is passed while the track-info dialog is shown or being fetched;
                // otherwise 86400000 ms, that is 24 × 60 × 60 × 1000, or 24 hours.
                long maxAgeMillisecs = 0L;
                if(!this.showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillisecs = 86400000L;
                }

                this.refreshPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // under a fixed id, so the list appears without waiting for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio532844/playlist_86";
                expander = expander.addTracks(this, R.array.Audio532844_track_files, R.array.Audio532844_track_titles, R.array.Audio532844_track_descriptions, R.array.Audio532844_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            // After recreation these flags come from the saved state, so they are only computed on
            // a fresh start.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio532844_track_types, R.array.Audio532844_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // Resumes the spinner for an expansion started by an earlier instance; the receiver
            // stops it on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
            if(Audio532844_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume while
        // this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            // Recorded for the rotation comparison in onPause.
            this.startRotationIndex = display.getRotation();
        }

    }

    /**
     * Starts the manager's LOAD action for the JSON file, passing maxAgeMillisecs as the allowed
     * age; the playlist receiver handles the LOADED and NOT_LOADED outcomes.
     */
    private void refreshPlaylist(long maxAgeMillisecs) {
        Intent playlistIntent = new Intent("com.dranenix.voicesofmlbb.Audio532844.PlaylistManager.action.LOAD", null, this, Audio532844_PlaylistManager.class);
        playlistIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio532844_playlist.json");
        playlistIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(playlistIntent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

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
        return this.getString(R.string.Audio532844_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, read from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(2);
                if(item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only when a refresh is possible; a spinner requested before
        // the menu existed is started here from refreshSpinning.
        if(this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a player type changed while the screen was stopped applies on
        // return.
        this.playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        if(!this.audioServiceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            // Flag 1 is BIND_AUTO_CREATE, so binding creates the service if needed; the extra
            // carries the same player type 1 that every hand-over sets on audioService.playerType.
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioConnection, 1);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them.
        if(this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio532844.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio532844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio532844.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio532844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio532844.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
            if(display != null) {
                int rotation = display.getRotation();
                // An unchanged rotation means the pause is not caused by rotating, so the
                // service's stop action is sent; after a rotation playback continues across the
                // rebuild.
                if(this.startRotationIndex == rotation) {
                    Intent pauseIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            }
        }

        this.saveListPosition();
        this.configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio532844_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // cancel(true) may interrupt the background thread; the sync loop also checks isCancelled
        // between tracks.
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both bind flags are reset so the next onStart binds again.
        if(this.audioServiceBound) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.serviceBindRequested = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Views may be replaced while the activity is stopped, so they are looked up again on next
        // use.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // 0 is PackageManager.PERMISSION_GRANTED; an empty result array counts as denied.
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackPosition, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackPosition, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared whatever the outcome, including for request codes this
        // screen did not send.
        this.pendingRingtoneType = -1;
        this.pendingTrackPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // With write access granted, the remembered request moves on to the
                // storage-permission step.
                if(this.pendingRingtoneType != -1 && this.pendingTrackPosition != -1) {
                    this.setSoundWithPermission(this.pendingRingtoneType, this.pendingTrackPosition);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio532844_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.refreshPlaylist(86400000L);
            }
        }

    }

    @Override
    public void onDestroy() {
        if(this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            Intent pauseIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(pauseIntent);
        }

        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a lookup still in progress is saved; finished lookups have already cleared
        // trackInfoItem.
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int hintColor) {
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }
    }

    @Override
    protected void setContentView() {
        // The layout must provide the ids this class looks up: recycler, contentAdLayout,
        // track_title, time_current and seekbar.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
        if(this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            Intent pauseIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(pauseIntent);
        }
    }

    /**
     * Builds share text as the title followed by the non-empty album, artist and year in
     * parentheses, joined by commas. For title Intro, album Live, artist Band and no year the text
     * is Intro (Live, Band). Without a title only the URI is used. The result is always wrapped in
     * the listening_to string, even when empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if(audioItem != null) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasTitle = title != null && title.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasTitle) {
                if(hasAlbum || hasArtist || hasYear) {
                    trackDescription = title + " (";
                    if(hasAlbum) {
                        trackDescription = trackDescription + album;
                        if(hasArtist) {
                            trackDescription = trackDescription + ", " + artist;
                        }

                        if(hasYear) {
                            trackDescription = trackDescription + ", " + year;
                        }
                    } else if(hasArtist) {
                        trackDescription = trackDescription + artist;
                        if(hasYear) {
                            trackDescription = trackDescription + ", " + year;
                        }
                    } else if(hasYear) {
                        trackDescription = trackDescription + year;
                    }

                    trackDescription = trackDescription + ")";
                } else {
                    trackDescription = title;
                }

                // Remote tracks append a space and their URI to the description; local tracks do
                // not.
                if(audioItem.isRemote()) {
                    if(trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";
                    }

                    trackDescription = trackDescription + audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if(url != null && url.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{trackDescription});
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch(dialogId) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text and scroll views.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so onSaveInstanceState stops
                        // capturing the scroll and onPrepareDialog stops filling the views.
                        Audio532844.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio532844.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(this.getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup, clears the item and
                        // removes the dialog, so the next showDialog(3) builds a fresh one.
                        if(Audio532844.this.trackInfoTask != null) {
                            Audio532844.this.trackInfoTask.cancel(true);
                            Audio532844.this.trackInfoTask = null;
                            Audio532844.this.trackInfoItem = null;
                            Audio532844.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        TextView textView;
        if(dialogId == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View linearLayout = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides heading, divider and text together with 8,
                // View.GONE, so an empty field takes no space; 0, View.VISIBLE, shows them again
                // on the next display.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(linearLayout != null) {
                        linearLayout.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(0);
                    }
                } else {
                    if(linearLayout != null) {
                        linearLayout.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                linearLayout = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(linearLayout != null) {
                        linearLayout.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(0);
                    }
                } else {
                    if(linearLayout != null) {
                        linearLayout.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                linearLayout = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(linearLayout != null) {
                        linearLayout.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(0);
                    }
                } else {
                    if(linearLayout != null) {
                        linearLayout.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                linearLayout = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(linearLayout != null) {
                        linearLayout.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(0);
                    }
                } else {
                    if(linearLayout != null) {
                        linearLayout.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                linearLayout = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(linearLayout != null) {
                        linearLayout.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its content,
                            // when the saved offset can be reached; it only happens when a
                            // description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio532844.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(linearLayout != null) {
                        linearLayout.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                return;
            }
        } else if(dialogId == 3) {
            AudioItem audioItem = this.trackInfoItem;
            if(audioItem != null) {
                // Live streams query stream information, unless the URL equals lastFailedUrl, in
                // which case the dialog opens at once with an empty result.
                if(audioItem.type.isLiveStream()) {
                    if(this.isNewFailureUrl(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        AudioDownloadListener callback = new AudioDownloadListener(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;
                    AudioTrackInfoCallback callback = new AudioTrackInfoCallback(this, audioItem);
                    // Bundled assets are opened as a file descriptor inside the playlist folder;
                    // folder sounds with URI a.mp3 gives sounds/a.mp3, while a null or empty
                    // folder uses the URI alone.
                    if(audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        this.trackInfoTask = assetTask;

                        try {
                            String filestr = audioItem.uri;
                            String assetPath = filestr;
                            String assetFolder = this.playlist.folder;
                            if(assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + filestr;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new AudioPrepareRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Any other non-live track is read from its URI by StreamTrackInfoTask.
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }

                return;
            }

            if(this.handler != null) {
                this.handler.post(new AudioTrackInfoErrorRunnable(this));
            }
        }

    }

    /**
     * Receives a lookup result, clears the lookup state at once and posts the UI work to the
     * main-thread handler. The posted code closes the progress dialog, fills the trackInfo fields
     * and opens dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio532844.this.removeDialog(3);
                    String title = "";
                    String shoutcast = "";
                    // A null or empty result keeps only the item's title. Otherwise the song title
                    // follows after two line separators, so title Radio and song Tune read Radio,
                    // a blank line, then Tune, and the stream statistics fill the shoutcast
                    // section.
                    if(result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        title = audioItem.title;
                        if(result.getSongTitle().length() > 0) {
                            title = title + lineSeparator + lineSeparator + result.getSongTitle();
                        }

                        // A non-zero status reads as online and zero as offline; each following
                        // statistic goes on its own line.
                        shoutcast = Audio532844.this.getString(result.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                        shoutcast = shoutcast + lineSeparator + Audio532844.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)});
                        shoutcast = shoutcast + lineSeparator + Audio532844.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)});
                        shoutcast = shoutcast + lineSeparator + Audio532844.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)});
                        shoutcast = shoutcast + lineSeparator + Audio532844.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        title = audioItem.title;
                    }

                    Audio532844.this.trackInfoTitle = title;
                    Audio532844.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the item and the scroll starts at the top.
                    Audio532844.this.trackInfoArtist = "";
                    Audio532844.this.trackInfoAlbum = "";
                    Audio532844.this.trackInfoYear = "";
                    Audio532844.this.trackInfoDescription = audioItem.description;
                    Audio532844.this.trackInfoScrollY = 0;
                    Audio532844.this.showingTrackInfo = true;
                    Audio532844.this.showDialog(2);
                    Audio532844.this.isNewFailureUrl(audioItem.uri);
                }
            });
        }

    }

    /**
     * The same listener handles both buttons, so the negative button reaches the listener's -2
     * branch and clears the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel);
        builder.create().show();
    }

    /**
     * True on phones: getPhoneType returns 0, PHONE_TYPE_NONE, on devices without telephony. A
     * missing TelephonyManager is treated as a phone.
     */
    private boolean isMobileDevice() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * A null URL never counts as new, so it never starts a stream lookup.
     */
    private boolean isNewFailureUrl(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks for
     * the file at the service's local path.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * External storage must be mounted before a sound can be set; setAsSound checks this first.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    /**
     * Remembers the request and explains the need. OK opens the system screen for this package
     * with request code 50, which onActivityResult handles; Cancel, back or any other button
     * clears the pending request.
     */
    private void requestWriteSettings(final int ringtoneType, final int position) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackPosition = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio532844.this.pendingRingtoneType = -1;
                        Audio532844.this.pendingTrackPosition = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        Audio532844.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio532844.this.pendingRingtoneType = -1;
                        Audio532844.this.pendingTrackPosition = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio532844.this.pendingRingtoneType = -1;
                Audio532844.this.pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Expands the refresh item's action view as a spinner when the item exists; otherwise records
     * the request in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }

    }

    /**
     * Collapses the spinner if present and always clears the pending request, so a later menu
     * rebuild does not restart it.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    private void restoreListPosition() {
        // 0 is MODE_PRIVATE; getPreferences uses a file named after this activity's class, so each
        // screen keeps its own position.
        SharedPreferences prefs = this.getPreferences(0);
        if(prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first completely visible row; -1, returned when no row is fully visible, is
     * stored as 0. commit writes synchronously, so the value is stored before onPause returns.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }

    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE action starts, so it is
     * in place when the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dranenix.voicesofmlbb.Audio532844.PlaylistManager.action.SAVE", null, this, Audio532844_PlaylistManager.class);
        saveIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio532844_playlist.json");
        Audio532844_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * The stored preference wins; loadRepeatMode yields OFF when no value has been saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the REPEAT_MODE name that setRepeatMode writes into the same named preferences file;
     * an unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        return prefs != null?Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())):null;
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen; transport
     * buttons and the service receiver depend on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null?this.playlist.isSamePlaylist(this.audioService.getPlaylist()):false;
    }

    /**
     * Selects the row, hands the playlist to the service and starts it with the play action and
     * the row index, so row 2 sends TRACK_INDEX 2. Because onServiceDisconnected keeps the
     * reference, the same intent rebinds when the connection has dropped.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null) {
            // The item comes from the adapter, so nothing plays before refreshList has attached
            // one.
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }

        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Dropped so setTrackTitle looks the title view up again.
            this.trackTitleView = null;
            if(!this.audioServiceBound) {
                this.serviceBindRequested = true;
                this.bindService(playIntent, this.audioConnection, 1);
            }
        }

    }

    private void setTrackTitle(String s) {
        this.statusText = s;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }

    }

    private void setCurrentTimeText(String s) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }

    }

    /**
     * Second gate after write-settings: WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or
     * a direct request follows with the type 1, 2 or 3 as request code, and
     * onRequestPermissionsResult finishes the job. With it, the type is mapped at once and the
     * pending request cleared.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackPosition = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means storage access is
        // missing.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale dialog appears only when the system reports that an explanation should
            // be shown, such as after an earlier denial.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -2:
                                Audio532844.this.pendingRingtoneType = -1;
                                Audio532844.this.pendingTrackPosition = -1;
                                break;
                            case -1:
                                // The request code is read from the field at click time; it still
                                // holds the type stored at the top of this method unless another
                                // request replaced it.
                                ActivityCompat.requestPermissions(Audio532844.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio532844.this.pendingRingtoneType);
                                break;
                            default:
                                Audio532844.this.pendingRingtoneType = -1;
                                Audio532844.this.pendingTrackPosition = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio532844.this.pendingRingtoneType = -1;
                        Audio532844.this.pendingTrackPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Menu numbering to setAsSound numbering: 1 and 2 stay, 3 becomes 4; any other value
            // sets nothing but still clears the pending request.
            switch(ringtoneType) {
                case 1:
                    this.setAsSound(trackIndex, 1);
                    break;
                case 2:
                    this.setAsSound(trackIndex, 2);
                    break;
                case 3:
                    this.setAsSound(trackIndex, 4);
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackPosition = -1;
        }

    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, a non-live track, and
     * for ringtones a phone; each failure shows a long toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and type 1, 2 or 4.
     */
    private void setAsSound(int trackPosition, int ringtoneType) {
        if(isStorageMounted()) {
            if(this.playlist != null) {
                AudioItem audioItem = null;
                if(this.playlist.isValidIndex(trackPosition)) {
                    audioItem = this.playlist.getItem(trackPosition);
                }

                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        // Live streams are refused with a toast naming the requested sound through
                        // soundTypeName.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.soundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean isMobile = this.isMobileDevice();
                    // Ringtones need telephony; notification and alarm sounds are accepted on any
                    // device.
                    if(!isMobile && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent saveFileIntent = new Intent(this, SetRingtoneService.class);
                    saveFileIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                    saveFileIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    saveFileIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(saveFileIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.soundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Accepts only setAsSound's types 1, 2 and 4; any other value, including the menu's 3, throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        int resId = 0;
        switch(soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(resId);
    }

    /**
     * Lowercases the category and appends _event, so Soundboard becomes soundboard_event.
     */
    private static String analyticsEventName() {
        String eventName = "Soundboard";
        eventName = eventName.toLowerCase();
        return eventName + "_event";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        SubMenu subMenu;
        if(item != null) {
            subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(id);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hands the manager an empty playlist under the same fixed id with the current modes, plus the
     * four resource ids and the JSON file name, so it can rebuild the playlist from resources. The
     * application context keeps the intent independent of this activity. The spinner runs until
     * the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dranenix.voicesofmlbb.Audio532844.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio532844_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio532844/playlist_86";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio532844_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532844_track_files);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532844_track_titles);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532844_track_descriptions);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532844_track_types);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio532844_playlist.json");
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll row, then starts any requested
     * playback. Playback starts only if the service is stopped, or paused on a different playlist,
     * because || binds looser than &&: a paused copy of this same playlist is left paused.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if(adapter == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio532844));
        } else {
            adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        // Restoring here means every playlist swap also returns the list to the saved row.
        this.restoreListPosition();
        if(this.playlist != null && this.audioService != null) {
            boolean isCurrentPlaylist;
            if(this.autoPlayIndex >= 0) {
                isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    this.playTrack(this.autoPlayIndex);
                }

                // The launch row is cleared whether or not it played, so it is tried once.
                this.autoPlayIndex = -1;
            } else {
                // Without a launch row or a pending start there is nothing to play, and
                // startPlaybackPending stays untouched.
                if(!this.startPlaybackPending) {
                    return;
                }

                isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentPlaylist) {
                    this.playTrack(0);
                }
            }

            this.startPlaybackPending = false;
        }

    }

    // Hands the loaded playlist to the audio service, keeping the selection on the track it is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or a null new playlist makes this a no-op.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches ours there is nothing to reselect; when it
                // is a different playlist altogether, the new one is not handed over.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index if its item is still the playing item; otherwise
                    // finds the playing item in the new playlist, first as an item and then by
                    // URI. If index 3 now holds another item and the playing item sits at 5 in the
                    // new list, the selection becomes 5; -1 leaves it unchanged.
                    int newSelection = servicePlaylist.getCurrentIndex();
                    if(newSelection == -1 || !AudioItem.areSame(servicePlaylist.getItem(newSelection), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if(playingItem != null) {
                            newSelection = newPlaylist.indexOf(playingItem);
                            if(newSelection == -1) {
                                newSelection = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            newSelection = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(newSelection)) {
                        newPlaylist.setCurrentIndex(newSelection);
                    }
                }

                // The service's playback state is copied onto the new playlist before it replaces
                // the service's.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch(itemId) {
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList returns to it when
                // the expanded playlist is drawn.
                this.saveListPosition();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio532844");
                handled = true;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String trackInfo = "";
                // Prefers what the service reports as now playing, skipping its no_track
                // placeholder, and appends the URI for remote tracks; otherwise describes the
                // selected row. An empty result falls back to naming the theme.
                if(this.audioService != null && this.audioService.isActive()) {
                    String text = this.audioService.getNowPlayingText();
                    if(text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                        trackInfo = trackInfo + this.getString(R.string.listening_to, new Object[]{text});
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isRemote()) {
                        if(trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }

                        trackInfo = trackInfo + audioItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackInfo = this.describeTrack(this.playlist.getCurrentItem());
                }

                if(trackInfo.length() == 0) {
                    trackInfo = this.getString(R.string.listening_to, new Object[]{ThemeHelper.getThemeName(this, this.colorIndex)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackInfo);
                // ACTION_SEND with text/plain lets the user pick any app that accepts plain text.
                this.startActivity(shareIntent);
                handled = true;
                break;
            // The menu passes no label, so choices made here show no toast; the checked entry
            // comes from onPrepareOptionsMenu.
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if(this.playlist != null) {
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                if(this.playlist != null) {
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if(this.playlist != null) {
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and playlist, then stores its name under REPEAT_MODE with a
     * synchronous commit, so getRepeatMode returns it from then on. One Toast is reused, so rapid
     * changes replace its text instead of queuing new toasts; a null or empty label shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String label) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(label != null && label.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(label);
                this.toast.show();
            }
        }

    }

    @Override
    public final void onItemClick(int which) {
        if(which < 0) {
            return;
        }

        this.playTrack(which);
        analyticsEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio532844");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem t = this.playlist.getItem(position);
            if(t != null) {
                // A missing item falls back to a generic menu title.
                menu.setHeaderTitle(t.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.showRingtoneMenu && this.isMobileDevice()) {
                // The ringtone entry only appears on phones, matching the refusal in setAsSound.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent contextIntent = null;
            switch(item.getGroupId()) {
                case 1:
                    if(this.showRingtoneMenu) {
                        // Write-settings access is checked first; without it the request is parked
                        // and the system screen opened, and setSoundWithPermission continues on
                        // return.
                        if(this.canWriteSettings()) {
                            this.setSoundWithPermission(1, position);
                        } else {
                            this.requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if(this.showNotificationMenu) {
                        if(this.canWriteSettings()) {
                            this.setSoundWithPermission(2, position);
                        } else {
                            this.requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if(this.showAlarmMenu) {
                        if(this.canWriteSettings()) {
                            this.setSoundWithPermission(3, position);
                        } else {
                            this.requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if(this.showShareMenu) {
                        String trackInfo = null;
                        if(this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if(audioItem != null) {
                                trackInfo = this.describeTrack(audioItem);
                                if(trackInfo.length() == 0) {
                                    trackInfo = this.getString(R.string.listening_to, new Object[]{ThemeHelper.getThemeName(this, this.colorIndex)});
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(trackInfo != null) {
                            contextIntent = new Intent("android.intent.action.SEND");
                            contextIntent.setType("text/plain");
                            contextIntent.putExtra("android.intent.extra.TEXT", trackInfo);
                            this.startActivity(contextIntent);
                        }
                    }
                    break;
                // Stores the item and shows dialog 3, whose onPrepareDialog starts the lookup.
                case 6:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track and plays it when done. The play intent
                // targets AudioService with row, player type, playlist id, manager prefix and
                // title, plus a PendingIntent that reloads the playlist file. Fresh IdGenerator
                // request codes keep these PendingIntents from matching earlier ones.
                case 11:
                    if(this.playlist != null) {
                        AudioItem audioPodcastItem = this.playlist.getItem(position);
                        if(audioPodcastItem != null && audioPodcastItem.isCacheable() && !audioPodcastItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioPodcastItem.title;
                            Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio532844_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio532844_PlaylistManager.createLoadIntent(this, "Audio532844_playlist.json");
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(pendingPlayIntent != null) {
                                // A bound cache service is called directly; otherwise its DOWNLOAD
                                // action is started with the same URI and the autoplay intent.
                                if(this.cacheService != null) {
                                    this.cacheService.startDownload(audioPodcastItem.uri, false, true, pendingPlayIntent);
                                } else {
                                    contextIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    contextIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioPodcastItem.uri);
                                    contextIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    contextIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    this.startService(contextIntent);
                                }

                                analyticsEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio532844");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(position);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio532844");
                    break;
                // Downloads without playing, directly or through the cache service's DOWNLOAD
                // action.
                case 12:
                    if(this.playlist != null) {
                        AudioItem audioPodcastItem = this.playlist.getItem(position);
                        if(audioPodcastItem != null && audioPodcastItem.isCacheable() && !audioPodcastItem.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(audioPodcastItem.uri);
                            } else {
                                contextIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                contextIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioPodcastItem.uri);
                                contextIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                this.startService(contextIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Pause and stop act only when this row is the service's current track in the same
                // playlist.
                case 16:
                    if(this.audioService != null && this.playlist != null) {
                        if((this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position) ? 1 : 0) != 0) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            contextIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(contextIntent);
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        if((this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position) ? 1 : 0) != 0) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            contextIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(contextIntent);
                        }
                    }
                    break;
                // Restarts a row from zero: for the current track it seeks the service to 0 and
                // resets cached progress, for any other row only cached progress is reset; the
                // list redraws when either happened.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if((this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position) ? 1 : 0) != 0) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setCacheProgress(this.playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setCacheProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly or through the DELETE action.
                case 19:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteCache(audioItem.uri);
                            } else {
                                contextIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                contextIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                this.startService(contextIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }

            return handled;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        int id;
        if(v != null) {
            id = v.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio532844");
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else {
                boolean handled;
                if(id == R.id.prev) {
                    handled = false;
                    if(this.isPlayingPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        handled = true;
                    }

                    if(!handled) {
                        if(this.playlist != null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if(id == R.id.next) {
                    handled = false;
                    if(this.isPlayingPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                        handled = true;
                    }

                    if(!handled) {
                        if(this.playlist != null) {
                            this.playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else if(id == R.id.indicator_shuffle) {
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        this.getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        this.getString(R.string.audio_shuffle_is_off);
                    }
                } else if(id == R.id.indicator_repeat) {
                    // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Applies manager results: a loaded or expanded playlist replaces the screen's, a missing file
     * triggers expansion from resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent intent) {
            String action = intent.getAction();
            if("com.dranenix.voicesofmlbb.Audio532844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isCurrentPlaylist = false;
                // Decided before this.playlist is replaced, because it compares the service's
                // playlist with the old one; a service holding no playlist also counts.
                if(Audio532844.this.audioService != null && (Audio532844.this.audioService.getPlaylist() == null || Audio532844.this.audioService.getPlaylist().isSamePlaylist(Audio532844.this.playlist))) {
                    isCurrentPlaylist = true;
                }

                // The user's repeat and shuffle modes override those stored with the playlist.
                Playlist.RepeatMode repeatMode = Audio532844.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio532844.this.getShuffleMode();
                // A null result leaves the screen unchanged.
                Playlist playlist = Audio532844_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio532844.this.playlist = playlist;
                    Audio532844.this.playlist.repeatMode = repeatMode;
                    Audio532844.this.playlist.shuffleMode = shuffleMode;
                    Audio532844.this.syncServicePlaylist(Audio532844.this.playlist);
                    Audio532844.this.refreshList();
                    Audio532844.this.savePlaylist();
                    // When the service was on the old copy or had none, it is switched to the new
                    // instance even if syncServicePlaylist returned early.
                    if(isCurrentPlaylist) {
                        Audio532844.this.audioService.setPlaylist(Audio532844.this.playlist);
                        Audio532844.this.audioService.playerType = 1;
                    }
                }
            } else if("com.dranenix.voicesofmlbb.Audio532844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file, so the playlist is rebuilt from resources.
                Audio532844.this.expandPlaylist();
            } else if("com.dranenix.voicesofmlbb.Audio532844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = false;
                if(Audio532844.this.audioService != null && (Audio532844.this.audioService.getPlaylist() == null || Audio532844.this.audioService.getPlaylist().isSamePlaylist(Audio532844.this.playlist))) {
                    isCurrentPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Audio532844.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio532844.this.getShuffleMode();
                Playlist playlist = Audio532844_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Audio532844.this.playlist = playlist;
                    Audio532844.this.playlist.repeatMode = repeatMode;
                    Audio532844.this.playlist.shuffleMode = shuffleMode;
                    Audio532844.this.syncServicePlaylist(Audio532844.this.playlist);
                    Audio532844.this.refreshList();
                    if(isCurrentPlaylist) {
                        Audio532844.this.audioService.setPlaylist(Audio532844.this.playlist);
                        Audio532844.this.audioService.playerType = 1;
                    }

                }

                // The spinner stops whether or not the manager supplied a playlist.
                Audio532844.this.stopRefreshAnimation();
            } else if(!"com.dranenix.voicesofmlbb.Audio532844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.dranenix.voicesofmlbb.Audio532844.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                    if(status != null) {
                        // valueOf throws IllegalArgumentException for a status name PlaylistStatus
                        // does not define.
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch(playlistStatus) {
                            case ERROR_EXPANDING:
                                Audio532844.this.stopRefreshAnimation();
                                break;
                            default:
                                break;
                        }
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent intent) {
            String action = intent.getAction();
            if(!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects service broadcasts in the UI, but only while the service is playing this screen's
     * playlist, so playback started elsewhere does not move this screen's seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent intent) {
            String action = intent.getAction();
            if(!Audio532844.this.isPlayingPlaylist()) {
                return;
            }

            if("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                int type = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio532844.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // Found on first use after onStop cleared it; the maximum is refreshed from the
                // service's duration on each update.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if(Audio532844.this.seekBar != null) {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        Audio532844.this.seekBar.setMax(audioService.getDuration());
                    }
                    Audio532844.this.seekBar.setProgress(position);
                    if(Audio532844.this.currentTimeView == null) {
                        Audio532844.this.currentTimeView = (TextView)Audio532844.this.findViewById(R.id.time_current);
                    }

                    if(Audio532844.this.currentTimeView != null) {
                        Audio532844.this.currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if(!"com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Of the remaining actions only ERROR has an effect: its message replaces the
                // title through setTrackTitle, so it is also saved across recreation.
                if(!"com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action) && "com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                    if(msg != null) {
                        Audio532844.this.setTrackTitle(msg);
                    }
                }
            }

        }
    }

    /**
     * Reconciles cache records with files on disk in the background and redraws the list only if
     * something changed. host must be set before execute, since doInBackground reads its playlist
     * and services directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio532844 host;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = this.host.playlist;
            boolean syncNeeded = false;
            // Nothing is checked without a playlist and a bound cache service.
            if(playlist != null && this.host.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoCacheEnabled = CachePreferences.isAutoDownloadEnabled();
                if(this.host.audioService != null) {
                    boolean isPlaylistPlaying = this.host.playlist.isSamePlaylist(this.host.audioService.getPlaylist());
                    // When the service is playing another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's track.
                    AudioItem podcastEpisode = isPlaylistPlaying ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    int n = this.host.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for(int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.host.playlist.getItem(i);
                        if(audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentEpisode = audioItem.isSameAs(podcastEpisode);
                            if(this.host.cacheService.isInCache(url)) {
                                CacheItem cacheItem = this.host.cacheService.getCacheItem(url);
                                // A record marked downloaded keeps the mark only while caching is
                                // enabled and the file exists; otherwise the mark is removed.
                                if(cacheItem.downloaded) {
                                    if(!(cachingEnabled && this.host.cachedFileExists(cacheItem.fileName))) {
                                        this.host.cacheService.markDownloaded(url, false);
                                        syncNeeded = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cachingEnabled && this.host.cachedFileExists(cacheItem.fileName)) {
                                        this.host.cacheService.markDownloaded(url, true);
                                    } else {
                                        this.host.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    syncNeeded = true;
                                }

                                CacheItem.CacheState newCacheState = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading; a PLAYING or STREAMING state on any item other than
                                // the service's current one becomes STOPPED.
                                if(autoCacheEnabled && newCacheState == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.host.cacheService.download(audioItem.uri);
                                    }
                                } else if((newCacheState == CacheItem.CacheState.PLAYING || newCacheState == CacheItem.CacheState.STREAMING) && (!isPlaylistPlaying || !isCurrentEpisode)) {
                                    this.host.cacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                    syncNeeded = true;
                                }
                            }

                            // The current item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED when paused; in any other state it is left as is and
                            // the loop moves on.
                            if(isPlaylistPlaying && isCurrentEpisode) {
                                CacheItem.CacheState cacheState;
                                if(this.host.audioService.isPlaying()) {
                                    if(this.host.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.host.audioService.isPaused()) {
                                        continue;
                                    }

                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                this.host.cacheService.setCacheStatus(url, cacheState);
                                syncNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded mark and DOWNLOADED state
                    // are reconciled, by the same rules as above.
                    int n = this.host.playlist.size();

                    for(int i = 0; i < n && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.host.playlist.getItem(i);
                        if(audioItem != null) {
                            String url = audioItem.uri;
                            if(this.host.cacheService.isInCache(url)) {
                                CacheItem cacheItem = this.host.cacheService.getCacheItem(url);
                                if(cacheItem.downloaded) {
                                    if(cachingEnabled && this.host.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.host.cacheService.markDownloaded(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cachingEnabled && this.host.cachedFileExists(cacheItem.fileName)) {
                                        this.host.cacheService.markDownloaded(url, true);
                                    } else {
                                        this.host.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                syncNeeded = true;
                            }
                        }
                    }
                }
            }

            return syncNeeded;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean syncNeeded = (Boolean)result;
            if(!this.isCancelled()) {
                if(syncNeeded && this.host.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        // The same reset showTrackInfo performs before posting its UI work.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoViews() {
        removeDialog(2);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        // onPrepareDialog scrolls to this offset only when a description is shown.
        trackInfoScrollY = 0;
    }
}
