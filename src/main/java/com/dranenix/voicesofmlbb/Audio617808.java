/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback by sending play, pause,
 * stop, next and previous intents to a bound player service. When the track resource arrays are
 * expandable, the playlist is not built here: the Audio617808_PlaylistManager service loads or
 * expands it, puts it in a shared static slot and announces it with a local broadcast, which
 * PlaylistManagerReceiver picks up. onStart binds the player service and registers three local
 * broadcast receivers, and onStop unregisters them, so broadcast-driven updates arrive only
 * between those two calls. Context-menu items can set a track as ringtone, notification or alarm
 * sound after a permission flow, share it, or have the cache service download, pin or delete it. A
 * track-info dialog is filled by background lookups, and its state is carried across configuration
 * changes in the saved instance state.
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
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * listener for PlaylistAdapter, so taps on list rows and long-press menus come back into playTrack
 * and onContextItemSelected here.
 */
public class Audio617808 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    
    /**
     * -1 means the theme colour has not been resolved yet; onCreate fills it once, and share text
     * later uses it to look up the theme name.
     */
    int themeId = -1;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    private static boolean defaultEnabled = true;

    /**
     * Last text written to the track title view; it is saved under "StatusText" and written back
     * to the view in onCreate, so error messages survive rotation.
     */
    private String statusText;

    /**
     * Null until onServiceConnected runs and again after onDestroy, which is why nearly every
     * playback path checks it before sending an intent.
     */
    private AudioService audioService;

    /**
     * Looked up lazily by setTrackTitle; onStop and playTrack set it back to null so the next
     * update finds the view again.
     */
    private TextView trackTitleView;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * A non-null value means the receiver is registered; onStart registers only while it is null
     * and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Ringtone action waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm, or -1
     * for none. It is also used as the permission request code.
     */
    private int pendingRequestCode = -1;

    /**
     * Track index paired with pendingRequestCode; both are reset to -1 together whenever the
     * request ends, whether granted, refused or cancelled.
     */
    private int pendingTrackIndex = -1;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startRefreshSpinner uses the null
     * case to defer the spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when the cache service connection is made; while it is null, cache actions start
     * AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * The list shown on screen. It is replaced by a loaded or expanded playlist, or by the
     * service's own object when both describe the same playlist.
     */
    private Playlist playlist;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Looked up lazily on the first position broadcast and cleared in onStop.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by setRepeatMode, so each repeat change updates the text of the same
     * toast.
     */
    private Toast toast = null;

    private int lastSeekPosition = -536870913;

    private int lastScrollPosition = -536870913;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService has been called but the connection has not arrived yet; together with
     * serviceBound it keeps onStart from binding twice.
     */
    private boolean serviceBinding = false;

    /**
     * True when the resource arrays must be expanded by the playlist manager; this decides whether
     * onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next service connection or list refresh starts track 0; each of those paths
     * clears it afterwards.
     */
    private boolean refreshPending;

    private boolean cacheBound;

    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change, so onDestroy
     * and onUserLeaveHint do not stop playback. onPause resets it to false.
     */
    private boolean leavingActivity;

    /**
     * Together with the next three flags, this decides which context-menu items are added and
     * whether a chosen item is acted on; with shareEnabled false the per-track share item is
     * neither added nor handled.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = false;

    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareMenuVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Toggled on each blink tick, so the next tick shows or hides the current-time text.
     */
    private boolean blinkVisible = false;

    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once the item is available. It is saved across recreation.
     */
    private boolean progressWhenReady;

    /**
     * Whether the refresh menu item is kept; it is true when the playlist is expandable.
     */
    private boolean refreshNeeded;

    private PlaylistHolder playlistHolder;

    /**
     * Track index taken from the "AutoPlayTrack" intent extra, with -1 meaning none. It is used
     * once, then reset to -1 by whichever path plays it.
     */
    private int autoPlayTrack = -1;

    // Save rotation
    private int lastRotation = -1;

    /**
     * Holds the dark vibrant swatch colour once onToolbarSwatchReady reports one other than -1.
     */
    private int toolbarColor;

    /**
     * Cancelled and cleared in onStop, so no cache reconciliation outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The running track-info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result is shown.
     */
    private TrackInfoTask trackInfoTask;

    /**
     * True while dialog 2 is meant to be open. OK and cancel clear it; it is saved so a recreated
     * activity knows the dialog was up, and onPrepareDialog fills dialog 2 only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill its fields and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Item whose info is being fetched. It is saved as a parcelable so a recreated activity treats
     * the lookup as still running; null tells onPrepareDialog that the progress dialog has nothing
     * to do.
     */
    private AudioItem pendingTrackItem;

    /**
     * Vertical scroll offset of the info dialog, restored by a post after the description is
     * filled; it is reset to 0 for every new lookup.
     */
    int trackInfoScrollY;

    /**
     * These six strings are exactly what dialog 2 shows. They are written by fillStreamTrackInfo
     * or the metadata callback and round-trip through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Marked volatile so a write from any thread is visible to hasNewError; a live-stream lookup
     * starts only when the stream URI differs from this value.
     */
    volatile String lastBadHtml;

    /**
     * Decides which playlist the service plays once the binding arrives, then carries out any play
     * request that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder whose reference yields the service; the
            // null check below also covers a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // If the playlist is still being loaded, only the binding is recorded here;
            // refreshList does the autoplay work once the list arrives.
            if (playlist == null || audioService == null) {
                return;
            }

            // Get the actively playing playlist if any
            Playlist activePlaylist = audioService.getPlaylist();

            // Three cases. If the service has no tracks, it takes our list. If it already plays
            // the same playlist, we adopt its object so the current index and state are shared. If
            // it plays a different playlist, it is left untouched.
            if (activePlaylist == null || activePlaylist.size() == 0) {
                // If there is no active playlist, make the service use ours.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
            }
            else if (playlist.isSamePlaylist(activePlaylist)) {
                // If we're on the same playlist that the service has active,
                // reuse the service's playlist.
                playlist = activePlaylist;
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                // Tell our list adapter we've switched playlists.
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(activePlaylist);
                }
            }

            // A track requested through the intent takes priority over a pending refresh; both
            // markers are cleared so a later reconnection does not replay them.
            if (autoPlayTrack >= 0) {
                // If user requested autoplay, play the specified file
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending) {
                playTrack(0);
                refreshPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at "audio_cache.dat" and handed the
     * screen-specific "Audio617808_cache.dat" name through mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio617808_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The holder is dropped together with the binding.
            playlistHolder = null;
        }
    };

    /**
     * Blink the current time text
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility, so repeated ticks make the time text blink. It does
            // nothing until setCurrentTimeText has found the view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself every 1000
     * ms only while the service reports playing, so it stops by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the label then shows "0:00" rather than a
                // formatted negative time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatterText(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs the base setup first, because findViewById below needs the layout that the base
        // activity sets up.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup app title
        setToolbarTitle(R.string.Audio617808_activity_title);

        // Set up the list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so adapter changes need not
        // relayout the view itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, since the field keeps its value while it is not -1.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeColor(this);
        }

        // Get saved state or set initial state
        boolean gettingTrackInfo;
        // Rebuilds track-info, status and refresh state from the bundle. gettingTrackInfo becomes
        // true if the dialog was showing or if a lookup item was parcelled, and that choice later
        // changes the playlist load age.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when no autoplay was requested; a non-negative value is later played by
            // onServiceConnected or refreshList.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is idle, this screen decides how to get its list: an expandable list is
        // requested from the manager, otherwise it is built here from the resource arrays. If the
        // manager is busy loading or expanding, its broadcast will deliver the list.
        if (!Audio617808_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio617808_track_types,
                    R.array.Audio617808_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Maximum age of the saved list. A fresh start passes 86400000 ms, which is one
                // day, so a recent saved copy is reused. With the info dialog or a lookup restored
                // it passes 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // Uses the same id and the same four resource arrays as expandPlaylist, so both
                // paths describe the same playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio617808/playlist_93";

                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio617808_track_files,
                        R.array.Audio617808_track_titles,
                        R.array.Audio617808_track_descriptions,
                        R.array.Audio617808_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();

                // Not expandable, so the list is complete now and can be shown at once without
                // waiting for a broadcast.
                refreshList();
            }
        }
        else {
            // On recreation the saved playlistExpandable value is kept; only a fresh start
            // recomputes it while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio617808_track_types,
                        R.array.Audio617808_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Reflects an expansion already in progress in the refresh spinner, or marks the
            // spinner to start once the menu exists.
            if (Audio617808_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys control the music stream while this screen is in front, not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save rotation
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation at creation. onPause compares it with the current rotation to tell a
            // rotation apart from leaving the screen.
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows track info from the trackInfo fields, and dialog 3 is an indeterminate
        // progress dialog shown while a lookup runs; other ids go to the base class.
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both dismissal paths clear the flag, so the dialog is not shown
                                // again after a configuration change.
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

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the task and drops the pending
                        // item, so a save does not restart it. removeDialog makes the next
                        // showDialog(3) build a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share action is shown in the toolbar only when shareMenuVisible is set; otherwise it
        // is removed from the inflated menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that need refreshing. A spinner requested before
        // the menu existed starts here, once the item is known.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean retval = super.onCreateOptionsMenu(inflater, menu, true);
        return retval;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set checkbox for "repeat" menu item
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (repeat) {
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
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true means this method handled the item; false cases are offered to the base class in
        // the return statement.
        boolean retval = true;

        switch (item.getItemId()) {
            // This item shows the no-current-track message regardless of playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The repeat items change the mode only when a playlist exists and pass null as toast
            // text, so they change it silently; without a playlist the item counts as unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    retval = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    retval = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    retval = false;
                }
                break;

            // Both shuffle items report unhandled, leaving them to the base class.
            case R.id.shuffle_mode_off:
                retval = false;
                break;

            case R.id.shuffle_mode_on:
                retval = false;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshList can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getSoundboardEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio617808");
                break;

            case R.id.share: {
                // Share text is built in order of preference: the service's now-playing text with
                // a remote track's URI appended, then a description of our current track, then the
                // theme name.
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track string counts as no text. For example, now-playing "Song A" on
                    // a remote track gives the listening_to string for "Song A", followed by a
                    // space and the track URI.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // If nothing could be described, the share still carries the listening_to text for
                // the theme name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ThemeHelper.getThemeName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                // Stop current audio service
                if (audioService != null) {
                    // Stop is sent as an intent to whatever service class the bound service
                    // reports, with the action it provides.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio617808.this, audioService.getClass());
                    Audio617808.this.startService(stopIntent);
                }
                break;

            default:
                retval = false;
                break;
        }

        // The base class is consulted only for items this switch did not handle.
        return retval || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind to service, starting it if not already running
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null,
                        Audio617808.this, SoundboardService.class);
                // Player type 1 is the same value this class writes into audioService.playerType
                // whenever it hands over a playlist.
                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }

        // Create broadcast receiver
        if (audioReceiver == null) {
            // The five service broadcasts this screen reacts to; AudioServiceReceiver drops them
            // unless the service is playing our playlist.
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService, which setAsRingtone starts.
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Outcomes of the load, save and expand requests sent to the playlist manager.
            IntentFilter filter = new IntentFilter(
                    "com.dranenix.voicesofmlbb.Audio617808.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.dranenix.voicesofmlbb.Audio617808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.dranenix.voicesofmlbb.Audio617808.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.dranenix.voicesofmlbb.Audio617808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.dranenix.voicesofmlbb.Audio617808.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops playback when the screen loses focus without a rotation. For example, created at
     * ROTATION_0 and turned to ROTATION_90, onPause sees 90 ≠ 0 and keeps playing; pressing Home
     * while still at ROTATION_0 stops playback.
     */
    @Override
    public void onPause() {
        super.onPause();

        // If we lost focus without rotating, stop playing
        if (audioService != null && audioService.isPlaying()) {
            Display display =
                    ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();

                if (lastRotation == rotation) {
                    // Saved rotation is same as current, must be losing
                    // focus.  Stop playing.
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio617808.this, audioService.getClass());
                    Audio617808.this.startService(intent);
                }
            }
        }

        // The list position is saved on every pause. leavingActivity is reset so that only a
        // retain call made after this point can spare playback in onDestroy.
        saveListPosition();
        leavingActivity = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are written back only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio617808_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound only when the connection has arrived; unbinding also resets the
        // in-progress flag so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        // Stop the rotation of the refresh icon
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Playback stops when the screen is truly going away. During a configuration change
        // leavingActivity is true and the service keeps playing across the recreation.
        if (audioService != null && !leavingActivity && audioService.isPlaying()) {
            // Our activity is going down, stop playback.
            Intent intent = new Intent(audioService.getStopAction(), null,
                    Audio617808.this, audioService.getClass());
            Audio617808.this.startService(intent);
        }

        // The lookup is cancelled so its callback does not act on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    static String TimeFormatterText(int i) {
        // Both the progress updater and the position broadcast use this, so the seek label always
        // has one format.
        return TimeFormatter.format(i);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617808_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent can be reached from this screen.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
        // Stop playback if user pressed Home button
        if (audioService != null && !leavingActivity && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                    Audio617808.this, audioService.getClass());
            Audio617808.this.startService(intent);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called while the activity is recreated for a configuration change, before onDestroy, so
        // the flag set here keeps onDestroy from stopping playback.
        leavingActivity = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int dominantColor) {
        // -1 means the palette produced no dark vibrant colour, so the previous toolbar colour is
        // kept.
        if (darkVibrantColor != -1) {
            toolbarColor = darkVibrantColor;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The in-flight lookup item is parcelled so onCreate can treat the lookup as still
        // running.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open and inflated; otherwise the key
        // is absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollViewLayout = trackInfoView.findViewById(R.id.scrollview);
                if (scrollViewLayout != null) {
                    trackInfoScrollY = scrollViewLayout.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, the manager's last recorded status decides what to do on return:
        // EXPANDED re-runs the expansion, SAVED reloads the file with a one-day maximum age, and
        // any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio617808_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Sync the service playlist to our playlist and change the track
     * 
     * @param trackIndex
     */
    private void playTrack(int trackIndex) {
        // Sets the index on our playlist first, then looks up the row through the adapter. If
        // there is no adapter or no item at that index, it returns before contacting the service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Check if adapter is created
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem)adapter.getItem(trackIndex);
        }

        if (track == null) {
            // If user tapped on a non-item, ignore
            return;
        }

        // Start playback service
        if (audioService != null) {
            // The service is given our playlist on every play, so the index set above is the one
            // it plays; TRACK_INDEX repeats that index in the intent.
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio617808.this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            // If the binding has not been made, the play intent is also used to bind, so
            // audioService receives its callbacks afterwards.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Update title text view
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True only when the service exists and is playing the same playlist as this screen. It
        // filters service broadcasts and decides whether next and previous go to the service or
        // just move the local index.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService
                        .getPlaylist()));
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play always pushes our playlist to the service first and starts at our current
            // index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Always make sure service has our playlist before
                    // playing.
                    audioService.setPlaylist(
                            playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio617808.this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                                playlist.getCurrentIndex());
                    }
                    else {
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    Audio617808.this.startService(intent);

                    getSoundboardEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio617808");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio617808.this, audioService.getClass());
                    Audio617808.this.startService(intent);
                }
            }
            else if (id == R.id.stop) {
                // Stop current audio service
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio617808.this, audioService.getClass());
                    Audio617808.this.startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // If the service is on our playlist, it is told to step back. Otherwise only the
                // local index moves and the list is redrawn to show it. With no playlist at all,
                // an error is shown.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(), null,
                                    Audio617808.this,
                                    audioService.getClass());
                    Audio617808.this.startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same three cases as previous, moving forward with a MANUAL advance reason on the
                // local list.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(), null,
                                    Audio617808.this,
                                    audioService.getClass());
                    Audio617808.this.startService(intent);
                }
                else if (playlist != null) {
                    playlist
                            .next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves to the next repeat mode and shows a toast: OFF → ONE_TRACK →
                // ALL_TRACKS → OFF.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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

    /**
     * Use background service to expand the playlist.
     */
    private void expandPlaylist() {
        // Builds an empty expander with this playlist's id and current repeat and shuffle modes
        // and puts it in the manager's shared slot. The intent carries the four resource array
        // ids, the file name and a save-after-expanding request. The result comes back as
        // PLAYLIST_EXPANDED, or as an ERROR broadcast with ERROR_EXPANDING, and both stop the
        // spinner.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio617808.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio617808_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio617808/playlist_93";
        expander.source =
                Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio617808_PlaylistManager.setSharedPlaylist(
                expander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio617808_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio617808_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio617808_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio617808_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                "Audio617808_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show progress on refresh action
        startRefreshSpinner();
    }

    /**
     * Ask the playlist manager service to load the saved playlist
     *
     * @param maxAgeMillis
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A maxAgeMillis of
        // 86400000 accepts a saved file up to one day old, while 0 is used when a track-info
        // dialog or lookup was restored.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio617808.PlaylistManager.action.LOAD",
                null, this, Audio617808_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                "Audio617808_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Show progress on refresh item
     */
    private void startRefreshSpinner() {
        // Expanding the refresh item's action view shows the progress indicator. Without the item,
        // the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            progressWhenReady = false;
        }
        else {
            // Menu hasn't been created, set flag to start when
            // ready.
            progressWhenReady = true;
        }
    }

    /**
     * Stop showing progress in playlist refresh item
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared in both cases, so a menu built later does not restart the spinner.
        progressWhenReady = false;
    }

    /**
     * Initialize RecyclerView with current playlist
     */
    private void refreshList() {
        // Creates the adapter on the first call and swaps the playlist into it afterwards, then
        // restores the saved scroll position before any playback decision.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio617808);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // Autoplay starts only if the service is stopped, or paused on a different playlist, so it
        // never interrupts playback that is under way. For example, a service paused on this same
        // playlist skips the autoplay, but the request is still cleared.
        if (autoPlayTrack >= 0) {
            // If we have a track to autoplay, play it
            Playlist activePlaylist = audioService.getPlaylist();
            boolean thisPlaylistActive = playlist.isSamePlaylist(activePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistActive)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else if (refreshPending) {
            Playlist activePlaylist = audioService.getPlaylist();
            boolean sameList = playlist.isSamePlaylist(activePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }
        }

        // Cleared on every call that gets this far, even when nothing was played.
        refreshPending = false;
    }

    /**
     * Get repeat mode
     * 
     * @return
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Try load the repeat mode
        Playlist.RepeatMode repeat = loadRepeatModePref();

        // The stored preference normally decides the mode, because a missing key reads as OFF. The
        // fallback to the playlist, then the service, applies only when no preferences object is
        // returned.
        if (repeat == null) {
            repeat = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
            if (playlist == null && audioService != null) {
                repeat = audioService.getRepeatMode();
            }
        }

        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Callers receive SEQUENTIAL, since shuffle is initialised to it here.
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffle == null) {
            shuffle = (playlist != null ? playlist.shuffleMode
                    : Playlist.ShuffleMode.SEQUENTIAL);
            if (playlist == null && audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
        }

        return shuffle;
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE. commit writes synchronously, so a following getRepeatMode reads the new value.
     * The toast appears only for non-empty text, which menu callers do not pass.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        // Save preference
        SharedPreferences pref =
                getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Load the saved repeat mode
     * 
     * @return
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        // The stored name goes back through valueOf. Names written by setRepeatMode round-trip,
        // but any other stored string would make valueOf throw IllegalArgumentException.
        SharedPreferences pref =
                getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        return (pref != null ?
                Playlist.RepeatMode.valueOf(pref
                        .getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name()))
                : null);
    }

    /**
     * Save playlist
     */
    private void savePlaylist() {
        // The playlist travels to the manager through its static shared slot, not inside the
        // intent; only the file name is an extra.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio617808.PlaylistManager.action.SAVE",
                null, this, Audio617808_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                "Audio617808_playlist.json");
        Audio617808_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hand a newly loaded playlist to the service, keeping the service's
     * current track if it is playing the same playlist
     *
     * @param newPlaylist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service is updated only when both the service and the new playlist exist. If the
        // service holds a different object that is not the same playlist, it is left untouched. If
        // it holds the same playlist in another object, its position is carried over to the new
        // list. Playback state is copied whenever the service has a playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's own index if it still points at the service's current
                    // item. Otherwise it looks the current item up in the new list, first by item
                    // and then by URI. For example, if the service list says 3 but the playing
                    // track is at 5 in the new list, indexOf gives 5.
                    int index = activePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that was not found (-1), or is out of range, leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Save scroll position in the list
     */
    private void saveListPosition() {
        // Stores the first fully visible row in this activity's private preferences. NO_POSITION,
        // for an empty list or no fully visible row, is stored as 0.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * restore scroll position in the list
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            // With nothing stored, the list scrolls to row 0.
            int position = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    // Methods to check required permissions
    private boolean canWriteSettings() {
        boolean retval = true;

        // If SDK level >= 23, check for WRITE_SETTINGS permission
        if (Build.VERSION.SDK_INT >= 23) {
            retval = Settings.System.canWrite(this);
        }

        return retval;
    }

    /**
     * Only an explicit PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
     * treated as a phone. A Wi-Fi-only tablet would report NONE and lose the ringtone item.
     */
    private boolean hasTelephony() {
        TelephonyManager telMan =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * False whenever the cache service is not bound or the name is null or empty, so callers need
     * no checks of their own.
     */
    private boolean cacheFileExists(String cacheFileName) {
        return audioCacheService != null && cacheFileName != null && cacheFileName.length() > 0
                && new File(audioCacheService.getLocalPath(cacheFileName)).exists();
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread and returns
     * whether any record changed. The activity field must be set before execute, because
     * doInBackground dereferences it directly.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio617808 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without both the playlist and the cache service there is nothing to reconcile, and
            // the task reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Update cached status for playlist
                boolean showOnlyCachedFiles = CachePreferences.isCacheEnabled();
                boolean downloadWifiOnly = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Actively playing from service
                    boolean isCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is used, so no row
                    // counts as the current track.
                    AudioItem currentItem =
                            (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String audioUrl = item.uri;

                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            // A record flagged downloaded is unflagged unless caching is enabled
                            // and its file exists on disk. A record in state DOWNLOADED but not
                            // flagged is flagged when that check passes, or reset to NONE. For
                            // example, a cached file deleted from storage has its downloaded flag
                            // cleared.
                            if (activity.audioCacheService.isInCache(audioUrl)) {
                                CacheItem cachedItem =
                                        activity.audioCacheService.getCacheItem(audioUrl);
                                if (cachedItem.downloaded) {
                                    if (!(showOnlyCachedFiles
                                            && activity.cacheFileExists(cachedItem.fileName))) {
                                        activity.audioCacheService.markDownloaded(audioUrl,
                                                false);
                                        changed = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (showOnlyCachedFiles
                                            && activity.cacheFileExists(cachedItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(audioUrl,
                                                true);
                                    }
                                    else {
                                        activity.audioCacheService.setCacheStatus(audioUrl,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cachedItem.state;

                                // Queued items are downloaded here only when auto-download is on,
                                // and only if cacheable and not a live stream.
                                if (downloadWifiOnly && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A stale playing or streaming marker on any track other than
                                    // the service's current one is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        // Audio file shows playing but it isn't the
                                        // service's current track, reset to stopped
                                        activity.audioCacheService.setCacheStatus(
                                                audioUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If current track is being played by audio service,
                            // pass status to audio cache service
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheStatus(audioUrl,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setCacheStatus(audioUrl,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheStatus(audioUrl,
                                            CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Service isn't active
                    int trackCount = activity.playlist.size();
                    // Without the service only the downloaded flags are reconciled; continue skips
                    // records that need no update, so changed is set only after a real update.
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {
                            String audioUrl = item.uri;
                            if (activity.audioCacheService.isInCache(audioUrl)) {
                                // Found in the cache service
                                CacheItem cachedItem =
                                        activity.audioCacheService.getCacheItem(audioUrl);
                                if (cachedItem.downloaded) {
                                    if (showOnlyCachedFiles
                                            && activity.cacheFileExists(cachedItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.markDownloaded(audioUrl,
                                            false);
                                }
                                else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (showOnlyCachedFiles
                                            && activity.cacheFileExists(cachedItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(audioUrl,
                                                true);
                                    }
                                    else {
                                        activity.audioCacheService.setCacheStatus(audioUrl,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Redraws only for a finished, uncancelled run that changed something and while the
            // list still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is dropped unless the service is playing this screen's
            // playlist, so another screen's playback does not move this seek bar.
            if (!isCurrentPlaylistPlaying()) {
                // Ignore broadcasts for other playlists
                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // Refresh the playing state in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is found lazily, and its maximum is refreshed from the service
                // duration on each update, so a track change resizes it.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatterText(position));
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // Errors appear in the title line, and setTrackTitle keeps them in statusText for
                // recreation.
                String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions from the adapter are ignored; playTrack separately ignores positions
        // that have no row.
        if (position < 0) {
            // Ignore out-of-range clicks
            return;
        }

        playTrack(position);

        getSoundboardEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio617808");
    }

    /**
     * Builds the long-press menu for a row. Each added item's id is the row position and its group
     * id the action, which is how onContextItemSelected recovers both. The ringtone item also
     * requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Build the "listening to" text for a track
     *
     * @param item
     * @return
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, year)", keeping only non-empty parts, and appends the URI
        // for remote items. For example, title "T" with album "B" and year "Y" gives "T (B, Y)".
        // With no title the URI alone is used; with neither, the listening_to text is built around
        // an empty string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + item.artist;
                        if (hasAlbum) {
                            details = details + ", " + item.album;
                        }
                        if (hasYear) {
                            details = details + ", " + item.year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + item.album;
                        if (hasYear) {
                            details = details + ", " + item.year;
                        }
                    }
                    else if (hasYear) {
                        details = details + item.year;
                    }
                    title = details + ")";
                }

                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            nameId = R.string.alarm_sound;
        }
        else if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            nameId = R.string.ringtone;
        }
        else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            nameId = R.string.notification_sound;
        }
        else {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    private void logPlayEvent() {
        getSoundboardEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio617808");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position; -1 marks an item that is not tied to a row and goes
        // straight to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set a ringtone, notification or alarm sound. The write-settings permission
        // is checked first, and if it is missing the user is sent through a dialog to system
        // settings, with onActivityResult resuming the request.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // Shares one track's description; a missing item or playlist shows an error and starts
            // nothing.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ThemeHelper.getThemeName(this, themeId));
                            }

                            // Create an intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(Audio617808.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio617808.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3 then
            // starts the actual lookup.
            case 6:
                // Show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Downloads the track, then plays it through a pending intent once caching is done.
            // Only cacheable, non-live items qualify. A bound cache service is called directly;
            // otherwise the service is started with the same URI and pending intent as extras.
            case 11: {
                // Play but cache first
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        int actionId = IdGenerator.nextId();

                        // Start audio player after caching audio
                        Playlist prevPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        PendingIntent playAfterCachingIntent =
                                createPlayService(position, actionId, prevPlaylist,
                                        itemTitle);

                        if (playAfterCachingIntent != null) {
                            if (audioCacheService != null) {
                                // If cache service is running, start download right away
                                audioCacheService.startDownload(audioItem.uri, false, true,
                                        playAfterCachingIntent);
                            }
                            else {
                                // Start cache service, download audio file, then start
                                // audio player
                                Intent cacheIntent =
                                        new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
                                        playAfterCachingIntent);
                                startService(cacheIntent);
                            }

                            logPlayEvent();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // Cache file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLiveStream()) {
                        // Download without playback: a direct call when the cache service is
                        // bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent cacheIntent =
                                    new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            case 13:
                // Pin file to cache
                if (playlist != null) {
                    // Pinning works only while the cache service is bound; there is no intent
                    // fallback here.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                logPlayEvent();
                break;

            case 16:
                // Pause playback
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio617808.this, audioService.getClass());
                    Audio617808.this.startService(intent);
                }
                break;

            case 17:
                // Stop audio player
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio617808.this, audioService.getClass());
                    Audio617808.this.startService(intent);
                }
                break;

            case 18: {
                // Remove file from cache
                boolean removed = false;
                // Resets the row's cache progress to 0. For the track the service is playing, it
                // also seeks playback to 0 and turns off autoplay. The list is redrawn only when
                // something was reset.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        // User is removing current track, so cancel playback
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(
                                    playlist.getUri(position), 0);
                        }
                        removed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(
                                playlist.getUri(position), 0);
                        removed = true;
                    }

                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes to the bound cache service, or to a started service with a
                        // DELETE intent when none is bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            // Start service to delete the item
                            Intent cacheIntent =
                                    new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports handled, even when its guard skipped the action.
        return true;
    }

    private void setCurrentTimeText(String timeText) {
        // The view is found lazily, because the receiver can post a time before anything else has
        // touched it.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    public class AudioCacheServiceReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Dialog 2 is filled only while it is meant to be open and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // Update title
                TextView trackInfoTitleView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty title shows track_has_no_title instead of a blank line.
                if (trackInfoTitleView != null) {
                    trackInfoTitleView.setText(
                            trackInfoTitle != null
                                    && trackInfoTitle.length() > 0 ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }

                // Update artist info
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its string is non-empty; otherwise all three
                // are GONE, so no empty heading is left.
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setText(trackInfoArtist);
                        trackInfoArtistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistView != null) {
                        trackInfoArtistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setText(trackInfoAlbum);
                        trackInfoAlbumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumView != null) {
                        trackInfoAlbumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setText(trackInfoYear);
                        trackInfoYearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoYearView != null) {
                        trackInfoYearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastView =
                        (TextView)trackInfoView.findViewById(
                                R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setText(trackInfoShoutcast);
                        trackInfoShoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastView != null) {
                        trackInfoShoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionView =
                        (TextView)trackInfoView.findViewById(
                                R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setText(trackInfoDescription);
                        trackInfoDescriptionView.setVisibility(View.VISIBLE);

                        // Scroll to the saved position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout pass, when
                            // the content height is known and the saved offset can be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionView != null) {
                        trackInfoDescriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: {
                final AudioItem itemToCheck = pendingTrackItem;
                // With no pending item the progress dialog has nothing to wait for, so its removal
                // is posted to run after this prepare call returns.
                if (itemToCheck == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                else {
                    // A live stream is queried only if its URI is not the one stored in
                    // lastBadHtml; otherwise the info is shown at once from an empty result, which
                    // fills only the title and description.
                    if (itemToCheck.type.isLiveStream()) {
                        // Get stream info
                        if (hasNewError(itemToCheck.uri)) {
                            pendingTrackItem = itemToCheck;

                            final Downloader.DownloadListener streamHandler =
                                    new Audio617808TrackDownloadListener(this, itemToCheck);

                            StreamInfoTask streamTask = new StreamInfoTask(streamHandler);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{itemToCheck.uri});
                        }
                        else {
                            showTrackInfo(itemToCheck, DownloadResult.empty());
                        }
                    }
                    else {
                        // Get audio file metadata
                        pendingTrackItem = itemToCheck;

                        // The callback clears the pending state, closes the progress dialog, fills
                        // the fields from the item and artist, album and year from the tags if
                        // any, and opens dialog 2 scrolled to the top.
                        final TrackInfoCallback trackHandler =
                                new TrackInfoLoadCallback(this, itemToCheck);

                        // Asset paths are joined with the playlist folder: folder "sounds" and uri
                        // "a.mp3" give "sounds/a.mp3". A null or empty folder leaves the uri as it
                        // is.
                        if (itemToCheck.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackHandler);
                            trackInfoTask = assetTask;

                            try {
                                String audioFile = itemToCheck.uri;
                                String audioFolder = playlist.folder;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    audioFile = audioFolder + "/" + audioFile;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFile)});
                            }
                            catch (IOException ex) {
                                // If asset is missing, don't crash
                                ex.printStackTrace();

                                // When openFd fails, the lookup ends and the dialog is still shown
                                // on the main thread with just the item's title and description.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillStreamTrackInfo(itemToCheck, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Files that are not assets are read by URI on a separate task type
                            // that reports through the same callback.
                            StreamTrackInfoTask streamTrackTask = new StreamTrackInfoTask(trackHandler);
                            trackInfoTask = streamTrackTask;
                            streamTrackTask.execute(new String[]{itemToCheck.uri});
                        }
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. For example, with lastBadHtml
     * equal to "u", the URI "u" gives false and "v" gives true.
     */
    private boolean hasNewError(String audioFile) {
        return (audioFile != null && !audioFile.equals(lastBadHtml));
    }

    /**
     * Records the pending request, then checks external-storage write permission. With permission
     * it runs setAsRingtone for type 1, 2 or 3 and clears the request. Without it, it shows a
     * rationale dialog or requests the permission directly, with the type as request code.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio617808.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                // The type becomes the request code, so onRequestPermissionsResult can map the
                // grant back to the ringtone kind.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            switch (type) {
                case 1: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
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
     * Checks, in order: external storage mounted, playlist present, index valid, not a live
     * stream, and telephony for the ringtone type. Each failure shows its own toast. When all
     * pass, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Only set if external storage is mounted
        final String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio617808.this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio617808.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent doWork = new Intent(this, SetRingtoneService.class);
                        doWork.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                        doWork.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        doWork.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(doWork);
                    }
                }
                else {
                    Toast.makeText(Audio617808.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                        Audio617808.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(Audio617808.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Explains the request, and on OK opens the system write-settings screen for this package
     * under request code 50. Any other outcome clears the pending request.
     */
    private void requestWriteSettingsPermission(
            int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        String message = getString(
                R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Next app will be Settings
                                Intent nextIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                nextIntent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(nextIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Cancelled, do nothing
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * An empty grantResults array means the request was cancelled, so nothing is set. The pending
     * request is cleared after every answer, including unknown codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; write permission is queried again instead. If it is now
        // granted, the stored request re-enters setRingtoneWithPermission, which may still ask for
        // storage permission.
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Cancelled, reset variables
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One listener serves both buttons; the which argument tells OK and Cancel apart, and the
     * cancel listener covers dismissal with Back.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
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
     * Receives the manager's results. LOADED and EXPANDED replace the local list, keep the current
     * repeat and shuffle modes, resynchronise the service and redraw; NOT_LOADED falls back to
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio617808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Service has loaded the playlist, update our list
                Playlist newPlaylist = null;

                // Check whether the service is on our playlist
                boolean samePlaylist =
                        (audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode currentRepeat = getRepeatMode();

                Playlist.ShuffleMode shuffle = getShuffleMode();

                newPlaylist =
                        Audio617808_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = shuffle;

                    // Reconnect the player to the newly-loaded playlist
                    syncServicePlaylist(playlist);

                    refreshList();

                    // The loaded list, with the current modes applied, is written back to the
                    // file.
                    savePlaylist();

                    if (samePlaylist) {
                        // Start using the new playlist with our service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.Audio617808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // Service couldn't load the playlist, start it expanding
                expandPlaylist();
            }
            else if ("com.dranenix.voicesofmlbb.Audio617808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Service has expanded the playlist, update our list
                Playlist newPlaylist = null;

                // Check whether the service is on our playlist
                boolean samePlaylist =
                        (audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode currentRepeat = getRepeatMode();

                Playlist.ShuffleMode shuffle = getShuffleMode();

                // There is no savePlaylist call on this path; the expand request already asked the
                // manager to save after expanding.
                newPlaylist =
                        Audio617808_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (samePlaylist) {
                        // Start using the new playlist with our service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Stop refresh spinner animation, if any
                stopRefreshSpinner();
            }
            else if ("com.dranenix.voicesofmlbb.Audio617808.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Service has saved playlist
            }
            else if ("com.dranenix.voicesofmlbb.Audio617808.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent
                                .getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                // The status string goes through valueOf; only ERROR_EXPANDING acts, stopping the
                // spinner.
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Could not expand
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same container once the base class reports that delayed ads
        // are ready.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns "soundboard_event".
     */
    private static String getSoundboardEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Create a pending intent to pass to the cache service. When the
     * service finishes caching the file, it will use this intent to start
     * playback.
     * 
     * @param position
     * @param actionId
     * @param originatingPlaylist
     * @param trackTitle
     * @return
     */
    private PendingIntent createPlayService(int position, int actionId,
                                            Playlist originatingPlaylist, String trackTitle) {
        // The play intent targets AudioService with the row index, player type 1, the originating
        // playlist id, the manager's preferences name and an optional title. It also carries a
        // pending intent for the manager's load request on Audio617808_playlist.json. Distinct
        // request codes keep these pending intents from collapsing into earlier ones with the same
        // action.
        PendingIntent playPending = null;

        Intent startPlayingIntent =
                new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
        startPlayingIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
        startPlayingIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
        if (originatingPlaylist != null) {
            startPlayingIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID",
                    originatingPlaylist.id);
        }
        startPlayingIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                Audio617808_PlaylistManager.getPrefsName());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            startPlayingIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", trackTitle);
        }

        Intent loadPlaylistIntent =
                Audio617808_PlaylistManager.createLoadIntent(this,
                        "Audio617808_playlist.json");
        startPlayingIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.nextId(),
                        loadPlaylistIntent, 0));

        int pendingIntentFlags = 0;
        playPending =
                PendingIntent.getService(this, actionId, startPlayingIntent, pendingIntentFlags);
        return playPending;
    }

    /**
     * Fill the track info fields from stream metadata
     *
     * @param item
     * @param result
     */
    private void fillStreamTrackInfo(AudioItem item, DownloadResult result) {
        // With a real result, the title becomes the item title, two line breaks and the current
        // song, and the stream section lists status, listeners, peak, maximum and bitrate, one per
        // line. For example, title "T" and song "S" give "T", a blank line, then "S". A null or
        // empty result gives just the item title and an empty stream section.
        String shoutcastText;
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared on every call, so values from a previous lookup never
        // reach the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem itemToCheck, final DownloadResult trackInfo) {
        // The lookup state is cleared immediately on the calling thread; the dialog changes are
        // posted to the main handler, which removes the progress dialog, fills the fields, resets
        // the scroll and opens dialog 2.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillStreamTrackInfo(itemToCheck, trackInfo);
                    trackInfoScrollY = 0;

                    // Show track info dialog in onPrepareDialog
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewError(itemToCheck.uri);
                }
            });
        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        trackInfoTask = null;
        pendingTrackItem = null;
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
        trackInfoScrollY = 0;
    }
}
