/*
 * Runs a soundboard screen: a RecyclerView list of the tracks in a Playlist, with player buttons,
 * a seek bar, a track-info dialog and a context menu for each row. Playback runs in a bound
 * AudioService, which is driven both through its binder reference and through action intents sent
 * with startService; downloads go to AudioCacheService. The playlist is either built in onCreate
 * from string-array resources or loaded and expanded by Audio461398_PlaylistManager, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. onStart binds the player and registers
 * the receivers, and onStop undoes both. Setting a track as ringtone, notification or alarm sound
 * passes through a chain of permission steps before SetRingtoneService is started.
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
 * Implements View.OnClickListener for the player buttons and both PlaylistAdapter listener
 * interfaces, so the adapter that refreshList creates reports row taps and row context menus
 * straight back to this activity. Most of the state below is shared between the lifecycle
 * callbacks, the two service connections and the broadcast receivers, and these are the places
 * that read and write it.
 */
public class Audio461398 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();
    /**
     * Last text put into the track title view. It is saved under "StatusText" and written back
     * into the view in onCreate.
     */
    private String statusText;
    /**
     * Each of these flags both adds the matching entry in onCreateItemContextMenu and lets
     * onContextItemSelected act on it. None of them is reassigned in this class, so the share
     * entry (group 4) is never offered.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar as an
     * always-shown action or is removed from the menu.
     */
    private boolean shareActionEnabled = false;
    /**
     * Visibility that blinkTask applies on its next run. It is inverted after each run.
     */
    private boolean titleBlinkOn = false;
    /**
     * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected.
     * serviceBinding marks a bindService call whose connection has not arrived yet, so onStart
     * does not bind a second time in between.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Replaced whole when the playlist manager broadcasts a loaded or expanded list.
     * onServiceConnected also swaps in the service's own object when both describe the same
     * playlist.
     */
    private Playlist playlist;  // Current playlist
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Nearly every player
     * action checks it for null first, because binding finishes asynchronously.
     */
    private AudioService audioService;  // Audio player service
    /**
     * Filled only by cacheServiceConnection. While it is null, the download, delete and
     * download-then-play actions start AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;  // Download and caching service
    /**
     * -1 means not set yet. onCreate fills it from ThemeHelper.getThemeColor, and both share
     * fallbacks pass it to ThemeHelper.getThemeName.
     */
    int defaultIconRes = -1;
    /**
     * When true, the next refreshList or service connection starts track 0 and then clears the
     * flag. onCreate sets it to false.
     */
    private boolean needsPlaylistLoad;

    /**
     * Pending permission request. The code is the sound type (1 ringtone, 2 notification, 3 alarm)
     * and the arg is the playlist position; -1 in both means nothing is pending. Both survive the
     * trip through the settings screen or the permission prompt, and are reset once that answer
     * has been handled.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it back to null, so the next
     * call finds the view again.
     */
    private TextView trackTitleView;
    /**
     * Found on the first POSITION_CHANGED broadcast and dropped in onStop. progressUpdater does
     * nothing while it is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Non-null exactly while it is registered with broadcastManager. onStart creates it only when
     * it is null, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;  // broadcast receiver
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Contents of the track-info dialog. They are kept in fields rather than only in its views, so
     * onSaveInstanceState can store them and onPrepareDialog can refill a dialog restored after
     * recreation. trackInfoScrollY is the dialog's scroll offset and is reset to 0 for each new
     * lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog(2), then filled by onPrepareDialog and read for its scroll offset
     * by onSaveInstanceState.
     */
    private View trackInfoView;  // used in dialog
    private MenuItem refreshMenuItem; // the refresh action menu item
    private boolean refreshVisible; // should the refresh action be shown?
    private boolean needRefreshAction; // do we need a refresh action in the menu?
    /**
     * True while dialog 2 is open. Its OK button and its cancel listener clear it. It is saved
     * across recreation, and when it is true onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * A non-null value is saved as "GettingTrackInfo", so a recreated activity treats the lookup
     * as still running.
     */
    AudioItem pendingTrackItem;  // Holds track info until dialog
    /**
     * URL for which live-stream metadata is not fetched again; isNewBadHtml compares against it.
     * volatile makes a write on any thread visible to the next check.
     */
    volatile String lastBadHtml;

    /**
     * The lookup task started by onPrepareDialog(3). It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding. In that
     * case the list comes from the manager service, is saved in onStop and is brought up to date
     * in onRestart.
     */
    private boolean playlistExpandable;
    private int toolbarColor;
    private PlaylistHolder cacheObserver;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio461398_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so repeated taps replace the text instead of queueing new
     * toasts.
     */
    private Toast toast = null;

    private static String getSoundboardEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist matches with
     * ours. The prev and next buttons use it to choose between the service and the local list, and
     * AudioServiceReceiver uses it to ignore other lists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private int defaultColor = -536870913;
    private int defaultTextColor = -536870913;

    /**
     * Created during construction on the thread that builds the activity, so the runnables posted
     * to it run there. Its main use is to swap dialogs after onPrepareDialog has returned.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation read in onCreate. onPause compares it with the current rotation, so a rotation does
     * not stop playback.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, or -1 for none. Whichever of refreshList and
     * onServiceConnected first has both a playlist and a service handles it and resets it to -1,
     * so it fires once.
     */
    private int autoPlayTrack = -1;

    /**
     * From API 23 (M) onward, writing system settings needs the access that the user grants and
     * Settings.System.canWrite checks. Older releases grant it at install time, so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Treats the device as a phone unless the telephony service exists and reports
     * PHONE_TYPE_NONE. A missing TelephonyManager counts as a phone.
     */
    private boolean isPhone() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony != null) {
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for the MEDIA_MOUNTED state; a read-only mount reports a different state and gives
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true for a non-null uri that differs from lastBadHtml, which lets the live-stream
     * metadata fetch go ahead. A null uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it. */
    void finishTrackInfoLoad() {
        infoTask = null;
        pendingTrackItem = null;
    }

    /** Drops the built track-info dialog, so the next showDialog builds its views from the current fields. */
    void refreshTrackInfoViews() {
        removeDialog(2);
    }

    /** Makes the track-info dialog open at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Toggles the visibility of the current time view. */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /** Updates the seek bar and the current time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service goes to the seek bar as is, and the text
                    // shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself only while playing, so the one-second loop ends
                    // by itself once playback pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio461398.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // obtain the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio461398_activity_title);

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip relayout of itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Computed once per instance; -1 is the unset marker from the field initializer.
        if (defaultIconRes == -1) {
            defaultIconRes = ThemeHelper.getThemeColor(this);
        }

        // retrieve saved values
        boolean waitingForTrackInfo = false;

        // The restore runs before the playlist load below, because showingTrackInfo and
        // waitingForTrackInfo decide the maximum playlist age passed to startPlaylistLoad.
        if (savedInstanceState != null) {
            // When this is true, onPrepareDialog(2) refills the views as the managed dialog is
            // restored.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was under way. When the managed progress dialog
            // is restored, onPrepareDialog(3) runs again and starts a new lookup for this item.
            if (pendingTrackItem != null) {
                waitingForTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The default of 0 opens the dialog at its top when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // This key holds refreshVisible, the request to expand the refresh action once the
            // menu exists.
            this.refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to play as soon as both a playlist and the service are available.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsPlaylistLoad = false;

        // While the manager is loading or expanding, no new request is sent here; its result
        // arrives later through PlaylistManagerReceiver.
        if (!Audio461398_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists come from the manager service. Otherwise the list is built
            // right here from the four string arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio461398_track_types, R.array.Audio461398_track_files);
            if (playlistExpandable) {
                // keep an update button to update the list
                needRefreshAction = true;
                // start loading the playlist; a cached playlist is used if it is less than 24 hours old and the activity is not restoring track info
                startPlaylistLoad(!showingTrackInfo && !waitingForTrackInfo ? 24 * 60 * 60 * 1000 : 0);

            } else {
                // expandPlaylist uses the same id, so playlists from both paths share one identity
                // for isSamePlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio461398/playlist_46";
                // addTracks returns the expander to keep using, so the result is assigned back.
                expander = expander.addTracks(this, R.array.Audio461398_track_files,
                        R.array.Audio461398_track_titles, R.array.Audio461398_track_descriptions,
                        R.array.Audio461398_track_types);
                // Source and modes are set before build, so the built list starts with the stored
                // repeat mode.
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                // refreshList needs the playlist set first. If the service is not bound yet,
                // onServiceConnected handles any auto-play request later.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flag; after recreation the saved
            // PlaylistIsExpandable value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio461398_track_types, R.array.Audio461398_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshAction defers through refreshVisible when the menu has not been built
            // yet.
            if (Audio461398_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }
        // Volume buttons should adjust playback volume
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up the ads
        AdManager.loadBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        // get current window rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Reference rotation for the check in onPause.
            displayRotation = display.getRotation();
        }
    }


    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same content ad layout that onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // Each entry was added with the playlist position as its item id and the action as its
        // group id, and both are read back here. An id of -1 skips all actions and goes to super.
        int position = item.getItemId();
        if (position != -1) {
            int group = item.getGroupId();
            Intent serviceIntent = null;
            // Actions that must reach a service store an intent in serviceIntent, which is started
            // once after the switch.
            switch (group) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // When settings may be written, only the storage permission remains.
                        // Otherwise the user is first sent through the write-settings screen, and
                        // onActivityResult resumes the flow from there.
                        if (canWriteSettings()) {
                            startWritePermissionFlow(1, position);
                        } else {
                            startSettingsPermissionFlow(1, position);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            startWritePermissionFlow(2, position);
                        } else {
                            startSettingsPermissionFlow(2, position);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            startWritePermissionFlow(3, position);
                        } else {
                            startSettingsPermissionFlow(3, position);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // Sharing needs a playlist and an item at that position; each failure
                        // shows its own toast.
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(position);
                            if (currentItem != null) {
                                String shareText = buildStatusText(currentItem);
                                // Fallback used when the item yields no text.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, defaultIconRes));
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                serviceIntent = shareIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // The share intent is for an activity, so it is started here.
                        // serviceIntent is cleared so startService below does not receive it as
                        // well.
                        if (serviceIntent != null) {
                            this.startActivity(serviceIntent);
                            serviceIntent = null;
                        }
                    }
                    handled = true;
                    break;
                // Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent
                // and handed to the cache service along with the download request. Items that are
                // live streams or not cacheable are skipped, but the selection still counts as
                // handled.
                case 11:  // download and then play
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                            // ask for a intent Id
                            int intentId = IdGenerator.nextId();
                            // The current playlist and title are captured so the play intent names
                            // the list id and the track title.
                            Playlist currentPlaylist = playlist;
                            String title = currentItem.title;
                            // set the autoplay intent
                            Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio461398_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                            }
                            // add a load intent
                            Intent loadIntent = Audio461398_PlaylistManager.createLoadIntent(this, "Audio461398_playlist.json");
                            // A nested PendingIntent for loading Audio461398_playlist.json travels
                            // inside the play intent, so whoever fires the play intent also holds
                            // a way to load the saved list.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            // Request codes from IdGenerator keep each PendingIntent distinct.
                            // With flags 0, a repeated request code with an equal intent would
                            // return the existing PendingIntent instead of a new one.
                            PendingIntent pendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent carrying the same uri, an autoplay flag and the pending
                                // intent starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(currentItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheService = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheService.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", currentItem.uri);
                                    cacheService.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    cacheService.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheService);
                                }
                                getSoundboardEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio461398");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:  // download

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                            // When the cache service is not bound, the DOWNLOAD intent with
                            // autoplay off is kept in serviceIntent and started after the switch.
                            if (audioCacheService != null) {
                                // request a download
                                audioCacheService.download(currentItem.uri);
                            } else {
                                // Download service is not running. Start it so a download will occur later.
                                serviceIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", currentItem.uri);
                                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Both groups fall through to playTrack, which sets the current index and starts
                // playback.
                case 14: // set current track
                case 15: // play
                    playTrack(position);
                    getSoundboardEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio461398");
                    handled = true;
                    break;
                case 16:  // pause
                    if (audioService != null) {
                        // Pause and stop act only when this row is the current track of the list
                        // the service holds; their intent is sent after the switch.
                        boolean playingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (playingThisPlaylist) {
                            // playerType 1 and autoplay off are set on the service before the
                            // action intent, as in every other place that hands it this playlist.
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                    }
                    handled = true;
                    break;
                case 17:  // stop
                    if (audioService != null) {
                        boolean playingThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        if (playingThisPlaylist) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                    }
                    handled = true;
                    break;
                case 18: // skip to starting position
                    if (audioService != null && playlist != null) {
                        // Seeking back applies only to the playing track. For any other row only
                        // the stored cache progress is reset, and in both cases the list is
                        // redrawn.
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean displayNeedsRefresh = false;
                        if (playingThisPlaylist) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                            }
                            displayNeedsRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                            displayNeedsRefresh = true;
                        }
                        if (displayNeedsRefresh) {
                            // refresh the list so the progress bar goes away
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19: // delete the cached file
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            if (audioCacheService != null) {
                                // Deletes through the bound cache service, or starts the service
                                // with a DELETE intent after the switch.
                                audioCacheService.deleteCache(currentItem.uri);
                            } else {
                                serviceIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", currentItem.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 6:  // get track info

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            // progress dialog for getting info will appear next
                            pendingTrackItem = currentItem;
                            // showDialog(3) leads to onPrepareDialog(3), which reads
                            // pendingTrackItem and starts the lookup, so the item must be set
                            // first.
                            showDialog(3);
                        }
                    }
                    handled = true;
            }

            // At most one service intent is sent for each selection.
            if (serviceIntent != null) {
                startService(serviceIntent);
            }
        }
        // A selection is unhandled only when the id is -1 or the group matches no case. Cases
        // whose feature flag is off still count as handled.
        if (!handled) {
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getSoundboardEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio461398");
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service and starts its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(startIntent);
                    getSoundboardEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio461398");
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return;
            } else if (id == R.id.prev) {
                // If the service is playing this list, the service moves the track. Otherwise only
                // the local current index moves, and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.getString(R.string.audio_shuffle_is_on);
                } else {
                    this.getString(R.string.audio_shuffle_is_off);
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and a short toast
                // shows the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for valid indexes. Each uses the row position as its item id and
        // 1 to 4 as its group id, which onContextItemSelected decodes.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem currentItem = playlist.getItem(position);
                if (currentItem != null) {
                    menu.setHeaderTitle(currentItem.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    // The ringtone entry appears only on devices with telephony.
                    if (isPhone()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null) {
            boolean playing = audioService.isPlaying();

            if (playing) {
                // stop playback unless the screen is only rotating
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int newRotation = display.getRotation();
                    // displayRotation comes from this instance's onCreate, so after recreation the
                    // comparison uses the new orientation.
                    if (displayRotation == newRotation) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
        }
        // The scroll position is saved on every pause, and restoreListPosition reads it back
        // whenever refreshList runs.
        saveListPosition();
        // Reset on each pause. Only onRetainCustomNonConfigurationInstance sets it again, which
        // happens during a configuration change between onStop and onDestroy. That lets onDestroy
        // and onUserLeaveHint tell recreation apart from leaving.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming onDestroy as part of recreation, so it does not stop playback.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        // Dialog 2 shows the track info and dialog 3 is the wait while it is fetched; other ids go
        // to the base class.
        switch(id) {
            case 2:

                // inflate a custom view
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // set the dialog title and show the view
                builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        // Clearing the flag keeps onSaveInstanceState from recording the dialog as
                        // open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;

            case 3:

                // Indeterminate, because the lookup reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back cancels the running lookup and removes the dialog so it is rebuilt next
                // time. With no task running, nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            // cancel the task
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog, including when a managed dialog is restored, so the views are
        // refilled from the fields each time.
        if (id == 2) {
            // set the fields when the track info changes
            if (showingTrackInfo && trackInfoView != null) {
                // (1) title
                TextView textView = ((TextView) trackInfoView.findViewById(R.id.title_text));
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // (2) artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream details, description) shows
                // its heading, divider and text only when its field is non-empty. Otherwise all
                // three are set to GONE, so no blank space is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // show
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // (3) album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // show
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // (4) year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // show
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // (5) shoutcast description
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // show
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // (6) description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // show
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore scroll Y position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the newly set text has been laid
                        // out.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });

                        }

                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The lookup starts each time dialog 3 is prepared, and the type of pendingTrackItem
            // decides which kind of task runs.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // For live streams, metadata is fetched unless the URL matches lastBadHtml. In
                // that case the dialog goes straight to the item's own fields.
                if (item.type.isLiveStream()) {
                    // live stream: fetch the stream metadata
                    if (isNewBadHtml(item.uri)) {
                        // Kept while the stream task runs, so onSaveInstanceState stores it.
                        pendingTrackItem = item;
                        Downloader.DownloadListener handler = new Audio461398DownloadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(handler);
                        infoTask = task;
                        task.execute(new String[]{item.uri});

                    } else {
                        // skip the lookup for the last URL that failed
                        showTrackInfo(item, DownloadResult.empty());
                    }
                    return;
                }
                pendingTrackItem = item;
                TrackInfoCallback handler = new Audio461398TrackInfoCallback(this, item);
                // asset tracks are read from the APK assets
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(handler);
                    infoTask = task;
                    // get a file name for the asset file
                    try {
                        // try to get the asset file descriptor with the track and folder
                        String fileName = item.uri;
                        // The playlist folder prefixes the asset name when it is set: folder
                        // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        AssetFileDescriptor fd = this.getAssets().openFd(fileName);
                        task.execute(new AssetFileDescriptor[]{fd});

                        // Returns while the task runs; its callback ends the load.
                        return;

                    } catch (IOException e) {
                        //no asset
                        e.printStackTrace();
                    }
                    // The asset could not be opened, so the lookup ends and the dialog shows only
                    // the item's own title and description.
                    infoTask = null;
                    pendingTrackItem = null;
                    if (mainHandler != null) {
                        // Posted so the progress dialog is removed after this prepare call
                        // returns, not during it.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                fillTrackInfo(item, DownloadResult.empty());
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                    return;
                } else {
                    // Any other track type gets a StreamTrackInfoTask on its uri.
                    StreamTrackInfoTask task = new StreamTrackInfoTask(handler);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                }
                return;
            }

            // With no pending item, the info dialog still opens with whatever the fields hold, and
            // a toast reports the failure.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        showingTrackInfo = true;
                        showDialog(2);
                        Toast.makeText(Audio461398.this, "Unable to download track info", Toast.LENGTH_LONG).show();

                    }
                });
            }
        }
    }

    /** Fills the track info fields from the item and the stream metadata. */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String streamInfo;
        // A real result (compared by reference with the DownloadResult.empty() instance) adds the
        // current song after a blank line: item "Radio" and song "Tune" give "Radio", two line
        // separators, then "Tune". The stream section then lists, one per line, online or offline
        // (a non-zero status means online), current of max listeners, peak, max and bitrate.
        if (result != null && result != DownloadResult.empty()) {
            String split = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + split + split + result.getSongTitle() : item.title;
            streamInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + split
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.maxListeners) + split
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + split
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + split
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            streamInfo = "";
        }
        trackInfoShoutcast = streamInfo;
        // Artist, album and year are cleared on both paths, so onPrepareDialog hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Replaces the progress dialog with the track info dialog. */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The task fields are cleared at once, so a state save during the wait does not restart
        // the lookup. The dialog swap is posted to mainHandler, and the scroll offset resets for
        // the new content.
        infoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // With sharing on, the item always shows as an action with the share icon; otherwise it is
        // removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS );
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only expandable playlists keep a refresh item. Its reference is stored so
        // showRefreshAction and hideRefreshAction can expand or collapse it, and a request made
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshVisible) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        // check the checkable items
        switch (id) {
            case R.id.repeat_mode_off:
                // Repeat items are handled only when a playlist exists; otherwise the selection
                // falls through to super.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                // This item only shows a toast.
                if (id == R.id.goto_current_track) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                    handled = true;
                } else if (id == R.id.refresh) {

                    // Refresh saves the scroll position first, then asks the manager to rebuild
                    // the playlist from the track resources.
                    saveListPosition();
                    expandPlaylist();
                    getSoundboardEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Refresh", "Audio461398");

                    handled = true;
                } else if (id == R.id.stop) {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;
                } else if (id == R.id.share) {
                    // The share text comes from the service when it is active: its now-playing
                    // text unless that equals the no_track string, plus the URL for remote items.
                    // Now-playing "T" with uri u gives listening_to("T"), a space, then u.
                    // Otherwise it comes from the playlist's current item through buildStatusText,
                    // and empty text falls back to the theme name.
                    String shareText = "";
                    if (audioService != null && audioService.isActive()) {
                        String text = audioService.getNowPlayingText();
                        if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, text);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        // Only remote items get their uri appended, as in buildStatusText.
                        boolean isStream = currentItem != null && currentItem.isRemote();
                        if (isStream) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            shareText = buildStatusText(currentItem);
                        }
                    }
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, defaultIconRes));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText );
                    startActivity(shareIntent);
                    handled = true;
                }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // repeat modes
        MenuItem groupItem = menu.findItem(R.id.repeat_mode);
        // Checks the repeat item that matches getRepeatMode, with OFF as the default choice.
        if (groupItem != null) {
            SubMenu submenu = groupItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatCheckId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatCheckId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatCheckId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = submenu.findItem(repeatCheckId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this, "material");
    }

    private boolean retainingInstance;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // connect to the audio player service if it is not bound or binding
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so another onStart or playTrack before onServiceConnected
            // does not bind again.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager only when they are not
        // registered yet. onStop unregisters them and nulls the fields, so each start registers
        // each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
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

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio461398.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio461398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio461398.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio461398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio461398.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the app stops playback, unless the activity is being recreated.
        if (audioService != null && !retainingInstance) {
            boolean playing = audioService.isPlaying();

            if (playing) {
                // stop playback
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
    }


    private void saveListPosition() {
        // save the first item on the screen
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when no row is fully visible, into this
            // activity's private preferences. commit writes synchronously, before onPause returns.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstPosition);
                    edit.commit();
                }
            }
        }
    }

    private void refreshList() {

        if (recyclerView == null) {
            // not set up yet! Will do it when this is called later
            return;
        }
        // The adapter is created once, with this activity as all three listeners; later calls only
        // swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio461398 ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // just update the list
                adapter.setPlaylist(playlist);
            }
        }

        // Auto-play needs both the playlist and a bound service. If the service is not bound yet,
        // onServiceConnected handles it instead.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different list,
                // so playback of this list is not restarted. autoPlayTrack is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!needsPlaylistLoad) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            needsPlaylistLoad = false;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Order of lookup: stored preference, then the playlist's mode, then the service's, then
        // OFF. loadRepeatMode already defaults to OFF, so it gives null only when no preferences
        // object is returned.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)  {
                // the service handles this for the bound playlist
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;

            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Returns SEQUENTIAL, which callers copy into expanders and loaded playlists.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)  {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs =  getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
        // Reads the REPEAT_MODE name that setRepeatMode writes, or OFF when none is stored.
        // Enum.valueOf throws IllegalArgumentException for a stored string that is not a
        // RepeatMode name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }


    /**
     * Called from refreshList, so a rebuilt or reloaded list jumps back to the row that
     * saveListPosition stored.
     */
    private void restoreListPosition() {
        // scroll back to the saved first item
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The default of 0 scrolls to the top when nothing was saved.
            int scrollIndex = prefs.getInt("listIndex",  0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Applies the mode to the service and to the playlist, then stores its name under REPEAT_MODE
     * so getRepeatMode finds it later. A non-empty warning is shown in the shared toast; the menu
     * selections pass null and show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String warning) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }

        }

        if (warning != null && warning.length() > 0) {
            if (warning != null && warning.length() > 0) {
                if (toast == null) {
                    // Created once with empty text and then reused; setText replaces the text of a
                    // toast that may still be showing.
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(warning);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). cancelListener covers back and taps outside the
     * dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request first, because the permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingRequestArg as the position. With
     * WRITE_EXTERNAL_STORAGE already granted, the sound is set at once.
     */
    private void startWritePermissionFlow(int type, int position) {
        // check the write external storage permission

        pendingRequestCode = type;
        pendingRequestArg = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {

            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct grant, because no permission answer will follow.
            pendingRequestCode = -1;
            pendingRequestArg = -1;

        } else {
            // When Android asks for a rationale, OK in the explanation dialog sends the request
            // with pendingRequestCode as its code, and Cancel or back drops it. Without a
            // rationale, the request goes out directly with the type as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain that write permission is required
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int answer) {
                        switch (answer) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio461398.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });

            } else {
                // request the permission, then display the UI result
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Records the request, then explains why settings access is needed. OK opens the system screen
     * for this package with request code 50, where onActivityResult picks the flow up again; any
     * other answer clears the request.
     */
    private void startSettingsPermissionFlow(int type, final int position) {
        pendingRequestCode = type;
        pendingRequestArg = position;

        // explain that write settings permission is required
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int answer) {
                switch (answer) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // open the write settings permission screen
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the system screen on this app's entry.
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(intent, 50);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. Access is checked again, because
        // the user can come back without granting it.
        if (requestCode == 50) {
            // check whether we can write settings
            if (canWriteSettings()) {
                // continue the pending request
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    startWritePermissionFlow(pendingRequestCode, pendingRequestArg);
                }

            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        // super is called for every code, 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types sent by startWritePermissionFlow. A grant
        // sets that sound for the saved position; a denial or an empty result (an interrupted
        // request) does nothing. The pending request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The text is stored for onSaveInstanceState even when the view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)  {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }

    }

    /**
     * Keeps the time view after the first lookup; blinkTask uses the same field.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Builds the text placed inside listening_to. An item with no title uses its uri. Otherwise
     * the title is followed by a bracketed list of the non-empty artist, album and year, joined by
     * ", ": title "Intro", artist "A" and album "C" give "Intro (A, C)", and album alone gives
     * "Intro (C)". Remote items add their uri after a space. A null item still returns
     * listening_to with empty text.
     */
    private String buildStatusText(AudioItem item) {
        String text = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle == null || itemTitle.length() == 0) {
                itemTitle = item.uri;
                if (itemTitle != null && itemTitle.length() > 0) {
                    text = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album =  item.album;
                // This local holds item.year, which becomes the last bracketed part.
                String description =  item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDescription = description != null && description.length() > 0;
                boolean hasExtra = hasArtist || hasAlbum || hasDescription;

                // assemble the text from title, artist, album and year
                String overflowText = itemTitle;
                if (hasExtra) {
                    overflowText += " (";
                    if (hasArtist) {
                        overflowText += artist;
                        if (hasAlbum) {
                            overflowText += ", " + album;
                        }
                        if (hasDescription) {
                            overflowText += ", " + description;
                        }
                    } else if (hasAlbum) {
                        overflowText += album;
                        if (hasDescription) {
                            overflowText += ", " + description;
                        }
                    } else if (hasDescription) {
                        overflowText += description;
                    }
                    overflowText += ")";
                }
                // streams also get their URL
                if (item.isRemote()) {
                    if (overflowText.length() > 0) {
                        overflowText += " ";
                    }
                    overflowText += item.uri;

                }
                text = overflowText;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the activity returns from the background, an expandable playlist is brought up to
        // date from the manager's status. EXPANDED expands again, SAVED reloads the saved file if
        // it is younger than 24 hours, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio461398_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is already saving or expanding.
            if (!Audio461398_PlaylistManager.isSavingOrExpanding(this)) {
                // save the data now
                savePlaylist();
            }
        }

        // The task is cancelled here because its onPostExecute redraws the list through the outer
        // activity.
        if (cacheTask != null) {
            // cancel the cache refresh task
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds afresh. audioService keeps its
        // reference until onDestroy.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister the receiver if it is registered
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and clears refreshVisible, so the expanded state is not
        // carried into the next start.
        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // save the track info fields
        if (pendingTrackItem != null) {
            // Saved only while a lookup is running. Its presence makes onCreate load the playlist
            // with a maximum age of 0.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo) {
            // get the current scroll position
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    // getScrollY of the ScrollView, which onCreate reads back under
                    // TrackInfoScrollY.
                    trackInfoScrollY = v.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY",trackInfoScrollY);
                }
            }
        }

        // The info fields are saved even when no dialog is open, so a restored dialog 2 can be
        // refilled.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction );
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The service object is read through binder.serviceReference and cast to AudioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // check if the service started playing this
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list with the same identity, the
                // activity adopts that object so both share one current index and state. If the
                // service has no list, ours is handed over. A different non-empty list in the
                // service is left as it is.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    //no audioService playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // Then an auto-play request from the intent, or a pending initial load, starts
                // playback once and is cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsPlaylistLoad = false;
                } else if (needsPlaylistLoad) {
                    playTrack(0);
                    needsPlaylistLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; audioService is not.
            serviceBound = false;
        }
    };

    /** Callbacks for binding to the cache service. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once bound, the cache service is pointed at audio_cache.dat, and
            // Audio461398_cache.dat is passed to mergeAndDelete.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio461398_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Moves the playlist's current index, then plays only if the adapter has an item at that index
     * and the service is bound; otherwise only the index changes. The service gets our playlist
     * before the PLAY intent, so the index refers to that list. If the binding was lost, the same
     * intent is used to bind again.
     */
    void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // starts playing the current track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist, so nothing plays before refreshList
        // has attached an adapter.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Makes setTrackTitle look the view up again.
            trackTitleView = null;
            if (!this.serviceBound) {
                // connect to service
                this.serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops playback on a real finish. During recreation retainingInstance is true and
        // playback continues.
        if (audioService != null && !retainingInstance) {
            boolean playing = audioService.isPlaying();

            if (playing) {
                // stop playback
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        // The lookup is cancelled with interruption, so its result does not reach the dialogs of a
        // destroyed activity.
        if (this.infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Checks run in this order, each failure ending with a toast: external storage mounted, a
     * playlist, an item at a valid position, not a live stream, and for ringtones a phone. Only
     * then does SetRingtoneService receive the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted() ) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // devices without telephony cannot use a ringtone
                    if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // call the set ringtone service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder); //folder may be null
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings. Any other value throws
     * IllegalArgumentException; the callers here pass only these three.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:

                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return typeName;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 is ignored and keeps the previous color.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * Reacts to player broadcasts only while the service is playing this activity's playlist, so
     * updates about other lists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                // refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is found lazily. On every update its maximum is reset from the
                // service duration before the position is applied, and the time text is formatted
                // from the same position.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves it unchanged.
                String msg = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache record of every playlist item in line with the files
     * on disk and with the player state. outer is not set by a constructor, so it has to be
     * assigned before execute. The result is a Boolean that tells onPostExecute whether any record
     * changed.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio461398 outer;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheDataChanged = false;
            // Runs only with both a playlist and a bound cache service. With keepCached false,
            // every local file counts as missing.
            if (outer.playlist != null && outer.audioCacheService != null) {
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean queueAhead = CachePreferences.isAutoDownloadEnabled();

                if (outer.audioService != null) {
                    boolean playingThisPlaylist = outer.playlist.isSamePlaylist(outer.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() serves as the current item,
                    // so no row of this list counts as current.
                    AudioItem currentTrackItem = playingThisPlaylist ? outer.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = outer.playlist.size();
                    // isCancelled is checked at each step, so cancel(true) from onStop ends the
                    // pass between items.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = outer.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentTrackItem);
                            if (outer.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = outer.audioCacheService.getCacheItem(uri);
                                // A record flagged as downloaded whose file is gone, or with
                                // caching off, loses the flag. A record in state DOWNLOADED
                                // without the flag gets the flag when the file exists; otherwise
                                // its state goes back to NONE.
                                if (cacheItem.downloaded) {
                                    String localName = cacheItem.fileName;
                                    boolean localExists = keepCached && outer.audioCacheService != null && localName != null && localName.length() > 0 && new File(outer.audioCacheService.getLocalPath(localName)).exists();
                                    // is swapped. Verify the local file still exists
                                    if (!localExists) {
                                        outer.audioCacheService.markDownloaded(uri, false);
                                        cacheDataChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        String localName = cacheItem.fileName;
                                        boolean localExists = keepCached && outer.audioCacheService != null && localName != null && localName.length() > 0 && new File(outer.audioCacheService.getLocalPath(localName)).exists();
                                        if (localExists) {
                                            outer.audioCacheService.markDownloaded(uri, true);
                                        } else {
                                            outer.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);

                                        }
                                        cacheDataChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED items that are cacheable and not
                                // live streams are sent to download. PLAYING or STREAMING records
                                // that are not the current track of this list become STOPPED.
                                if (queueAhead  && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        outer.audioCacheService.download(item.uri);
                                    }

                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrent) {
                                        // the track is no longer playing
                                        outer.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);

                                        cacheDataChanged = true;
                                    }

                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED when paused. A
                            // stopped player leaves the record as it is.
                            if (playingThisPlaylist) {
                                if (isCurrent) {

                                    // update the cache state for the playing track
                                    if (outer.audioService.isPlaying()) {
                                        if (outer.audioService.isStreaming()) {
                                            outer.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STREAMING);

                                        } else {
                                            outer.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PLAYING);

                                        }
                                        cacheDataChanged = true;
                                    } else if (outer.audioService.isPaused()) {
                                        outer.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);

                                        cacheDataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }

                else {

                    // Without a bound player, only the file checks run. continue skips rows whose
                    // records need no change, leaving cacheDataChanged as it was.
                    int playlistCount = outer.playlist.size();
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = outer.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (outer.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = outer.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    String localName = cacheItem.fileName;
                                    boolean localExists = keepCached && outer.audioCacheService != null && localName != null && localName.length() > 0 && new File(outer.audioCacheService.getLocalPath(localName)).exists();
                                    if (localExists) {
                                        // no change
                                        continue;
                                    } else {
                                        outer.audioCacheService.markDownloaded(uri, false);
                                    }
                                    cacheDataChanged = true;
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    } else {
                                        String localName = cacheItem.fileName;
                                        boolean localExists = keepCached && outer.audioCacheService != null && localName != null && localName.length() > 0 && new File(outer.audioCacheService.getLocalPath(localName)).exists();
                                        if (localExists) {
                                            outer.audioCacheService.markDownloaded(uri, true);
                                        } else {
                                            outer.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);

                                        }
                                    }
                                    cacheDataChanged = true;
                                }
                            }

                        }
                    }
                }
            } else if (outer.playlist != null) {
                AudioCacheService service = outer.audioCacheService;
            }
            return cacheDataChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task redraws nothing; a finished pass redraws only when a record
            // changed.
            boolean cacheDataChanged = (Boolean) result;
            if (!isCancelled()) {
                if (cacheDataChanged) {
                    // refresh the rows, which will also set the local states
                    RecyclerView.Adapter adapter = outer.recyclerView != null ? outer.recyclerView.getAdapter() : null;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Takes the manager's results: a loaded or expanded list replaces ours, a missing saved list
     * triggers expansion, and a failed expansion collapses the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean playing = false;

            if ("com.dranenix.voicesofmlbb.Audio461398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. The service counts as ours when
                // it has no list, or when it holds the same list as the old one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = true;
                }

                // The current modes are read before the field changes, because getRepeatMode can
                // fall back to the old playlist's value. They are then copied onto the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio461398_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist keeps the service's current track in the new list.
                    // When the service counted as ours, the list is also set on it directly.
                    updateServicePlaylist(playlist);
                    refreshList();
                    // Loaded lists are written back through savePlaylist. Expanded lists are not,
                    // because the EXPAND intent already asks the manager to save after expanding.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio461398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio461398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio461398_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Expansion is finished, so the refresh action is collapsed.
                hideRefreshAction();
            } else if ("com.dranenix.voicesofmlbb.Audio461398.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateChangeString = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (stateChangeString != null) {
                    // The STATUS extra must be a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus stateChangeEvent = PlaylistStatus.valueOf(stateChangeString);
                    switch (stateChangeEvent) {
                        case ERROR_EXPANDING:
                            // refresh cancelled
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Hands the new playlist to the audio service, keeping its current track when the lists match. */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Callers have already pointed the playlist field at newPlaylist, so the matches check
        // compares the service's list with the new one. When they match, only the playback state
        // is copied over. A service list with a different identity makes the method return without
        // touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldTrackIndex = currentPlaylist.getCurrentIndex();
                    // An index of -1, or one whose item differs from the playing item, cannot be
                    // trusted. The playing item is then searched for in the new list, by object
                    // and then by uri, and set as its current index if valid.
                    if (oldTrackIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                        AudioItem oldTrackItem = audioService.getCurrentItem();
                        if (oldTrackItem != null) {
                            // try to find by object or by file
                            oldTrackIndex = newPlaylist.indexOf(oldTrackItem);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOfUri(oldTrackItem.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                // Copied so playback keeps its state after the list object changes.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached unless the identities differ; the service then holds the new list with
            // playerType 1.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /** Asks the playlist manager to load the saved playlist.
     *
     */
    private void startPlaylistLoad(long ageOfPlaylistToExpand) {
        // Sends a LOAD intent for Audio461398_playlist.json; the outcome is handled by
        // PlaylistManagerReceiver.
        Intent playlistLoadIntent = new Intent("com.dranenix.voicesofmlbb.Audio461398.PlaylistManager.action.LOAD", null, this, Audio461398_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461398_playlist.json");
        // Maximum age in milliseconds: onCreate passes 24 hours, or 0 while track info is being
        // restored.
        playlistLoadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", ageOfPlaylistToExpand);
        startService(playlistLoadIntent);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the request is
     * recorded in refreshVisible, which onCreateOptionsMenu applies and onSaveInstanceState keeps.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshVisible = false;
        } else {
            // the menu is not ready yet; show it when it is
            refreshVisible = true;
        }
    }

    /**
     * Collapses the action view if the menu exists, and clears any deferred request in every case.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshVisible = false;
    }


    /** Asks the playlist manager to build the playlist from the track resources and save it.
     *
     */
    private void expandPlaylist() {
        // The manager's current playlist is set to a list with no tracks, carrying the fixed id,
        // source, modes and class name; the tracks themselves travel as the four resource ids.
        // SAVE_AFTER_EXPANDING asks for the result in the same json file that startPlaylistLoad
        // reads. The refresh action stays expanded until PLAYLIST_EXPANDED or ERROR_EXPANDING
        // collapses it.
        Intent playlistExpandIntent = new Intent("com.dranenix.voicesofmlbb.Audio461398.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461398_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio461398/playlist_46";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.className = this.getClass().getName();


        Audio461398_PlaylistManager.setCurrentPlaylist(expander.build());


        // add directions to load the file and how to expand it
        playlistExpandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461398_track_files);
        playlistExpandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461398_track_titles);
        playlistExpandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461398_track_descriptions);
        playlistExpandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461398_track_types);
        playlistExpandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461398_playlist.json");
        playlistExpandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistExpandIntent);
        showRefreshAction();
    }

    /** Asks the playlist manager to save the current playlist to a .json file.
     *
     */
    private void savePlaylist() {
        // The playlist reaches the manager through setCurrentPlaylist, not through the intent,
        // which names only the file. A null playlist is handed over as null.
        Intent playlistSaveIntent = new Intent("com.dranenix.voicesofmlbb.Audio461398.PlaylistManager.action.SAVE", null, this, Audio461398_PlaylistManager.class);
        playlistSaveIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461398_playlist.json");

        Audio461398_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistSaveIntent);
    }

}
