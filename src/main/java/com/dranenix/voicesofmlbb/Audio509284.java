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
 * Acts as the click listener for the transport buttons and as the playlist adapter's row-click and
 * context-menu listener, passing itself three times when the adapter is built in refreshAdapter.
 */
public class Audio509284 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Context menu groups
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Each group id is added as the context menu item's group, while the item id carries the
     * playlist row position; onContextItemSelected switches on the group and reads the row back
     * from the item id.
     */
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_THIS = 12;
    private static final int CONTEXT_MENU_CACHE_STOP = 13;
    private static final int CONTEXT_MENU_PLAY_RESUME_AT_END = 14;
    private static final int CONTEXT_MENU_PLAY_RESUME_AT_POSITION = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;

    /**
     * The three storage request codes, 1, 2 and 3, serve both as the pending request type kept
     * between permission steps and as the runtime permission request code, so
     * onRequestPermissionsResult can map the code straight back to a ringtone kind.
     */
    private static final int REQUEST_STORAGE_SET_AUDIO = 1;
    private final static int REQUEST_STORAGE_SET_NOTIFICATION = REQUEST_STORAGE_SET_AUDIO+1;
    private final static int REQUEST_STORAGE_SET_ALARM = REQUEST_STORAGE_SET_NOTIFICATION +1;
    /**
     * Kept apart from the values 1 to 3 so onActivityResult can tell the return from the system
     * write-settings screen from any other result.
     */
    private static final int REQUEST_APP_WRITE_SETTINGS = 50;

    /**
     * Ids for the legacy showDialog API: onCreateDialog builds each dialog once and
     * onPrepareDialog refreshes it before every showing.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Last status text written to the title view; saved in the instance state so an error message
     * survives rotation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; nearly every use is null-checked because
     * the binding completes only some time after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheServiceConnection; while null, the cache menu actions fall back to starting
     * AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so it does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved across rotation and applied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The strings shown in the track info dialog; showTrackInfo sets them and the instance state
     * carries them, so a recreated activity can rebuild the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up; non-null only while a lookup runs, and saved as
     * "GettingTrackInfo" so onCreate knows a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track URI by isNewError to decide whether a live stream is queried again;
     * volatile so a value written on one thread is seen on another.
     */
    volatile String lastErrorHtml;
    /**
     * True when the track resources describe an expandable playlist; expandable playlists are
     * loaded, saved and refreshed through the playlist manager service instead of being built in
     * place.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; cleared once the first
     * track has been started, either in onServiceConnected or in refreshAdapter.
     */
    private boolean autoPlayPending;
    /**
     * onPause sets this false and onRetainCustomNonConfigurationInstance sets it true; since the
     * latter runs only on a configuration change, between onStop and onDestroy, onDestroy sees
     * true only when the activity is being recreated and then leaves the music playing.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the inflated options menu; null before the menu exists or when no refresh
     * action is wanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to spin the refresh action made before the menu existed, so
     * onCreateOptionsMenu can start the spinner later.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; saved across
     * rotation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; saved so the dialog contents can be restored, and
     * cleared by the dialog's OK and cancel listeners.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistHolder playlistTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * The value -1 means not yet loaded; the loaded value is passed to ThemeHelper.getThemeName to
     * build the fallback share text.
     */
    int fallbackNameRes = -1;
    /**
     * The request type and row waiting for a permission decision; both are set together and reset
     * to -1 together when the flow ends, is refused or is cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by setRepeatMode so quick taps on the repeat indicator replace the shown text instead
     * of queueing toast after toast.
     */
    private Toast toast = null; // the current toast that is displayed
    private int initialPlayState = -536870913;
    private int lastPlayState = -536870913;
    /**
     * serviceBound is true once onServiceConnected ran; bindRequested stops onStart and playTrack
     * from calling bindService again while a binding is still pending. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Sound type support
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which context menu items are added, and each selected item checks its
     * flag again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    // Share support
    private boolean shareEnabled = false;
    /**
     * shareEnabled controls the context menu share item, shareActionEnabled the share action in
     * the toolbar menu.
     */
    private boolean shareActionEnabled = false;

    /**
     * Toggled by blinkHelper on each tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean labelVisible = false;
    /**
     * Made on the thread that builds the activity, so runnables posted to it run there;
     * showTrackInfo and the asset failure path post their dialog work through it.
     */
    private final Handler handler = new Handler();

    // Screen rotation when the activity was created, to tell rotations from leaving the activity
    private int lastRotation = -1;
    /**
     * Row to play as soon as both the playlist and the service are ready, read from the
     * "AutoPlayTrack" extra; -1 means no explicit request.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the list, restores saved dialog and refresh state, then obtains a playlist in one of
     * three ways: ask the manager service to load a saved copy of an expandable playlist, build a
     * fixed playlist from resource arrays, or, if the manager is already busy, wait for its
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before onStart, which uses it to register the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio509284_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip a
        // layout pass on each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Load fallback name in case it is needed
        if (fallbackNameRes == -1) {
            // Loaded once per instance; the -1 check keeps an already loaded value.
            fallbackNameRes = ThemeHelper.getThemeColor(this);
        }

        // Restore instance state
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; keys missing from the bundle come back as null,
        // false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means the activity was destroyed during a lookup; this flag later
            // selects the maxAge used for loading the saved playlist.
            gettingTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Writes the restored text to the title view at once, so an error shown before
                // rotation stays visible.
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play only on a fresh start that did not come from the notification
        boolean resuming = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The notification relaunch sets "fromNotification", which blocks auto-play so the
            // service keeps whatever it was playing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            resuming = intent.getBooleanExtra("fromNotification", false);
        }
        // Examples: a launch with no saved state and no notification extra gives true; a rotation
        // (saved state present) or a notification relaunch gives false.
        autoPlayPending = (savedInstanceState == null) && !resuming;

        // When the manager is already loading or expanding, a second request is skipped and the
        // result arrives as a broadcast instead.
        if (!Audio509284_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio509284_track_types,
                    R.array.Audio509284_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The playlist is expandable, so try to load a saved copy, but expand if
                // it doesn't exist or is too old. If getting track info, always load existing.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 86400000;
                // 86400000 ms is 24 hours; the manager receives it as the maximum age of the saved
                // file and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(maxAge);
            } else {
                // Create the static playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same id, so a fixed playlist and an expanded one built
                // here share one identity.
                expander.id = "Audio509284/playlist_82";
                // addTracks returns an expander that is stored back, and the following settings
                // are applied to that returned instance.
                expander = expander.addTracks(this,
                        R.array.Audio509284_track_files,
                        R.array.Audio509284_track_titles,
                        R.array.Audio509284_track_descriptions,
                        R.array.Audio509284_track_types);

                // Apply the user's selections for shuffle and repeat modes
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.className = getClass().getName();
                // refreshAdapter fills the list now; if the service is not yet bound, the
                // auto-play flags stay set and onServiceConnected starts the track later.
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The playlist manager is still working on the playlist
            if (savedInstanceState == null) {
                // Only a fresh start recomputes this; after rotation the saved values from the
                // bundle are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio509284_track_types,
                        R.array.Audio509284_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio509284_PlaylistManager.isExpanding(this)) {
                // No menu exists yet in onCreate, so this only sets startProgressWhenReady and
                // onCreateOptionsMenu starts the spinner.
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure content ads
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // Remember current screen rotation so onPause can tell a rotation from leaving
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * After coming back from stopped, the playlist is refreshed from the manager's last status:
     * EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and any other status
     * leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Maybe load or expand the playlist again
        if (playlistExpandable) {
            // Ads are refreshed only for expandable playlists.
            AdManager.refresh();
            PlaylistStatus accessStatus = Audio509284_PlaylistManager.readStatus(this);
            if (accessStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (accessStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds to the playback service and registers the three local broadcast receivers; onStop
     * undoes each step, so this runs on every return to the foreground.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the soundboard service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later
            // in audioServiceConnection.onServiceConnected.
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Start listening for audio service broadcasts
        if (audioServiceReceiver == null) {
            // The five audio service actions share one receiver, which tells them apart by action
            // string.
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Start listening for set ringtone service broadcasts
        if (setRingtoneReceiver == null) {
            // Both ringtone service results go to SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Start listening for Audio509284_PlaylistManager broadcasts
        if (playlistManagerReceiver == null) {
            // All five manager results are handled by PlaylistManagerReceiver, which swaps in the
            // new playlist or updates the refresh spinner.
            IntentFilter filter = new IntentFilter(
                    "com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops playback when the user leaves the screen but not when the screen is only rotating.
     * Example: created in portrait with rotation 0; pressing Home leaves rotation 0, so a stop
     * intent is sent; turning to landscape reports a different rotation and playback goes on while
     * the activity is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stop the music if playing and the screen rotation has not changed, i.e. the user
        // is leaving the activity rather than rotating the screen.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    // Playback is stopped through a service intent built from the service's own
                    // stop action and class, not by a direct method call.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        // Save list scroll position
        saveListScroll();

        // Reset here so a later onDestroy counts as a real exit unless
        // onRetainCustomNonConfigurationInstance sets it again.
        retainingInstance = false;
    }

    /**
     * Writes the keys that onCreate reads back; the "LastBad7Html" key name must match on both
     * sides.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            // Saved only during a lookup, so onCreate can see that one was running.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no key is written and onCreate reads the default 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the views
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles the return from the system write-settings screen: if the permission is now granted,
     * the stored request moves on to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_APP_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continue with the request that was waiting for the settings permission
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetAudio(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Called for every request code, so results this activity does not handle still reach the
        // base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs only on a configuration change, after onPause, so the flag set here is what onDestroy
     * reads.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // A color of -1 leaves the earlier toolbar color in place.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Saves the playlist, then releases everything acquired in onStart. Broadcasts that arrive
     * while stopped are lost, which onRestart makes up for by asking the manager again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist if it isn't already being saved or expanded
            if (!Audio509284_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Stop listening for audio service broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for set ringtone broadcasts
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop listening for playlist broadcasts
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Current track title and seek bar views
        titleView = null;
        seekBar = null;

        // Remove refresh action progress
        hideRefreshAction();
    }

    /**
     * Stops playback unless the activity is only being recreated, and drops the lookup task and
     * item so no result is delivered to a destroyed screen.
     */
    @Override
    public void onDestroy() {

        // Stop the music if not retaining instance
        if ((audioService != null) && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        // Cancel track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Release audio service reference
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        // Stop the music if not retaining instance
        if ((audioService != null) && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    // Builds the "listening to" share text for a track
    private String buildTrackDescription(AudioItem track) {

        String desc = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // With none of artist, album or year present, the title is used bare, without
                // brackets.
                if (haveArtist || haveAlbum || haveYear) {
                    // At least some of the track info is available
                    String artistAlbum = title + " (";
                    if (haveArtist) {
                        artistAlbum += artist;
                        if (haveAlbum) {
                            artistAlbum += ", " + album;
                        }
                        if (haveYear) {
                            artistAlbum += ", " + year;
                        }
                    } else if (haveAlbum) {
                        artistAlbum += album;
                        if (haveYear) {
                            artistAlbum += ", " + year;
                        }
                    } else if (haveYear) {
                        artistAlbum += year;
                    }
                    title = artistAlbum + ")";
                }
                desc = title;

                // Only remote tracks get their URI added, so a shared text carries a link for
                // streamed tracks but not for bundled ones.
                if (track.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += track.uri;
                }
            } else {
                String filename = track.uri;
                if ((filename != null) && (filename.length() > 0)) {
                    desc = track.uri;
                }
            }

        }
        // Even when desc is still empty, as for a null track, the text is passed through the
        // listening_to format.
        return getString(R.string.listening_to, desc);
    }

    // Show the refresh action progress, or remember to do so once the menu item exists
    private void showRefreshAction() {
        // Without a menu item the request is remembered and onCreateOptionsMenu calls this method
        // again once the item exists.
        startProgressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view is what shows its progress; collapsing it
            // in hideRefreshAction ends it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    // Hide the refresh action progress
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the text even when no title view is found, so onSaveInstanceState still keeps it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            // The lookup is cached; onStop and playTrack clear the cache so the next call finds
            // the view again.
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // playTrack selects the row and asks the service to play it.
        playTrack(position);
        String eventName = getSoundboardEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio509284");
    }

    /**
     * A repeat mode saved in preferences wins; the playlist's or the service's mode is used only
     * when loadSavedRepeatMode returns null, which happens only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // User's selected mode if any overrides playlist's mode
        Playlist.RepeatMode result = loadSavedRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Gives the shuffle mode handed to new playlists in onCreate, expandPlaylist and the playlist
     * receiver.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * The preference file and the "REPEAT_MODE" key are the same ones setRepeatMode writes; the
     * stored value is an enum name. With nothing saved the default "OFF" maps to OFF, and a stored
     * string that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            String prefValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(prefValue);
        }
        return result;
    }

    // Restore list scroll to the first fully visible item (not partial top or bottom item)
    private void restoreListScroll() {
        // getPreferences uses a file private to this activity, so the index does not mix with the
        // repeat-mode file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Scrolls so the saved row is in view; the saved index is the first fully visible
                // row from saveListScroll.
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Save list scroll first fully visible item index (not partial top or bottom item)
    private void saveListScroll() {
        int listIndex = 0;
        if (layoutManager != null) {
            // A partly visible top row is skipped, so restoring shows the first complete row
            // again.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                // No item is completely visible
                listIndex = 0;
            }

            // Store list index in shared preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // commit writes synchronously, so the value is on disk before the activity
                    // goes on stopping.
                    editor.commit();
                }
            }
        }
    }

    // Fill in the track info and show the track info dialog
    void showTrackInfo(final AudioItem track, final DownloadResult downloadResult) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss progress dialog if shown
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcastInfo = "";
                    String title;

                    // DownloadResult.empty() marks a track without stream data, so only a real
                    // result adds station text.
                    if ((downloadResult != null) && (downloadResult != DownloadResult.empty())) {
                        // Streaming, so show the shoutcast metadata as well
                        String newline = System.getProperty("line.separator");
                        // With a song title the shown title becomes, for example, "Station"
                        // followed by a blank line and then "Song"; an empty song title leaves
                        // only the track title.
                        String stationInfoPlaylist = downloadResult.getSongTitle();
                        title = (stationInfoPlaylist.length() > 0)
                                ? track.title + newline + newline + downloadResult.getSongTitle()
                                : track.title;

                        // A non-zero status selects the online text and zero the offline text;
                        // each statistic then goes on its own line.
                        shoutcastInfo = getString(downloadResult.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, downloadResult.currentListeners,
                                        downloadResult.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    } else {
                        title = track.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Sets showingTrackInfo before showDialog, because onPrepareDialog fills the
                    // views only when that flag is true.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewError(track.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from the last recorded one; a null URI always
     * gives false.
     */
    private boolean isNewError(String s) {
        return ((s != null) && !s.equals(lastErrorHtml));
    }

    /**
     * Inflates the menu and then trims it: the share item is kept only when the share action is
     * enabled, and the refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Customize list share action visibility and icon per setting
        if (shareActionEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share action from menu
            menu.removeItem(R.id.share);
        }

        // Enable refresh button if the playlist is expandable
        if (needRefreshAction) {
            // The item reference is kept so later spin requests can expand its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed, for example from
            // onCreate while the manager was expanding.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs before each menu showing, so the checked repeat item follows changes made from the
     * repeat indicator or the submenu. An unmatched mode leaves the OFF item checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatModeMenuItem = repeatSubMenu.findItem(repeatModeMenuItemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items; any case that leaves result false is passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with the no-current-track toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh the expandable playlist and update the list
            case R.id.refresh: {
                // The scroll is saved before expanding so refreshAdapter can restore it when the
                // PLAYLIST_EXPANDED broadcast arrives.
                saveListScroll();
                expandPlaylist();
                String eventName = getSoundboardEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio509284");
                break;
            }

            case R.id.repeat_mode_all:
                // Repeat items work only with a playlist; a null text means no toast, unlike the
                // repeat indicator.
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                } else {
                    result = false;
                }
                break;

            // Share the playing track, or the playlist's selected track
            case R.id.share: {
                // Text precedence: the service's now-playing text (skipping the no_track
                // placeholder) plus the URI of a remote current item; else the playlist's selected
                // track; else a listening_to text with the theme name.
                String text = "";
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && playlist.getCurrentIndex() != -1) {
                    text = buildTrackDescription(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, fallbackNameRes));
                }
                // A plain text ACTION_SEND lets the user choose any app that accepts shared text.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;
            }

            // Stop playing music
            case R.id.stop:
                // Stops through a service intent, like the stop button and the lifecycle stops.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio509284_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Finishes a storage permission request by setting the stored row as ringtone, notification or
     * alarm sound. An empty grant array, which a cancelled request gives, or a denial does
     * nothing, and the pending values are cleared after every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_SET_AUDIO:
                // pendingTrackIndex was stored by checkPermissionAndSetAudio before the request
                // was made.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_STORAGE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_STORAGE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the transport and indicator buttons. Play, pause and stop go to the service as
     * intents; previous and next go to the service only when it holds this playlist, and otherwise
     * only move the list selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, so the track index
                    // refers to the same list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts from the playlist's selected row; with no playlist the index sent is
                    // 0.
                    int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", startIndex);
                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    String eventName = getSoundboardEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio509284");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying compares playlists only, so a paused service holding this
                // playlist also takes the service path.
                if (isPlaylistPlaying()) {
                    // Service is playing the playlist
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Move the current playlist's selection without playing
                    if (playlist != null) {
                        // Moves the selection without playing; the adapter is redrawn to show the
                        // new selected row.
                        playlist.previous();

                        // Refresh showing the correct selected item
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    // Service is playing the playlist
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // Move the current playlist's selection without playing
                    if (playlist != null) {
                        // Advances with the MANUAL reason, the same as a user skip.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        // Refresh showing the correct selected item
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Pick the next shuffle mode; the new mode is not applied here
                Playlist.ShuffleMode newMode;
                String message;
                Playlist.ShuffleMode oldMode = getShuffleMode();
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through repeat modes
                Playlist.RepeatMode newMode;
                String message;
                Playlist.RepeatMode oldMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving each new mode and
                // showing its toast.
                switch (oldMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, message);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, message);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Show set ringtone item if enabled
                if (ringtoneEnabled && hasPhoneHardware()) {
                    menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                // Show set notification item if enabled
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                // Show set alarm item if enabled
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                // Show share track item if enabled
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = true;

        int position = item.getItemId();
        if (position != -1) {
            // This is one of the list items
            switch (item.getGroupId()) {
                // Set as ringtone
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        // The write-settings permission is checked first; only with it does the
                        // flow go on to the storage permission and the ringtone service.
                        if (canWriteSettings()) {
                            // Check external storage permission before writing to it
                            checkPermissionAndSetAudio(REQUEST_STORAGE_SET_AUDIO, position);
                        } else {
                            // Ask for the permission to modify system settings first
                            requestWriteSettingsThenSet(REQUEST_STORAGE_SET_AUDIO, position);
                        }
                    }
                    break;

                // Set as notification sound
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetAudio(REQUEST_STORAGE_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_STORAGE_SET_NOTIFICATION, position);
                        }
                    }
                    break;

                // Set as alarm sound
                case CONTEXT_MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetAudio(REQUEST_STORAGE_SET_ALARM, position);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_STORAGE_SET_ALARM, position);
                        }
                    }
                    break;

                // Share the selected track
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        AudioItem item2;
                        if (playlist != null) {
                            item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String text = buildTrackDescription(item2);
                                // Falls back to the theme name when the built description is
                                // empty.
                                if (text.length() == 0) {
                                    String appName = ThemeHelper.getThemeName(this, fallbackNameRes);
                                    text = getString(R.string.listening_to, appName);
                                }
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                startActivity(sendIntent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Get track info
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Save the track and show the progress dialog. onPrepareDialog
                            // does the actual work of getting and showing the info.
                            trackInfoItem = item2;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // Download the track and play it when it is cached
                case CONTEXT_MENU_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        // Only remote tracks that are not live streams can be downloaded.
                        if ((item2 != null) && item2.isRemote() && (!item2.type.isLiveStream())) {
                            // Pending intent that plays the track once it is downloaded
                            int pendingRequest = IdGenerator.nextId();
                            Playlist playlist2 = playlist;
                            String itemTitle = item2.title;
                            Intent contentIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                                    null, Audio509284.this, AudioService.class);
                            contentIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                            contentIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (playlist2 != null) {
                                contentIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist2.id);
                            }
                            contentIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio509284_PlaylistManager.getActionPrefix());
                            if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                                contentIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", itemTitle);
                            }
                            // The nested load intent points at the saved playlist file, letting
                            // the service reload the playlist by itself.
                            Intent loadIntent = Audio509284_PlaylistManager.createLoadIntent(Audio509284.this,
                                    "Audio509284_playlist.json");
                            contentIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio509284.this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pendingContent = PendingIntent.getService(Audio509284.this,
                                    pendingRequest, contentIntent, 0);

                            // Start the download through the bound cache service, or start the service
                            if (pendingContent != null) {
                                // With the cache service bound, the download starts directly;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item2.uri, false, true, pendingContent);
                                } else {
                                    Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item2.uri);
                                    serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
                                            pendingContent);
                                    startService(serviceIntent);
                                }

                                String eventName = getSoundboardEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio509284");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Cache this track
                case CONTEXT_MENU_CACHE_THIS:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if ((item2 != null) && item2.isRemote() && (!item2.type.isLiveStream())) {
                            // Same download as above but without auto-play, by direct call when
                            // bound or by a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item2.uri);
                                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Cancel download
                case CONTEXT_MENU_CACHE_STOP:
                    // Cancelling needs the bound service; with no binding nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                // Delete file from cache
                case CONTEXT_MENU_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // Deletes through the bound service, or starts the service with a
                            // DELETE intent for the track URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item2.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item2.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_PLAY_RESUME_AT_END:
                // Both resume items play the row from the start of playTrack; the chosen variant
                // is not used.
                case CONTEXT_MENU_PLAY_RESUME_AT_POSITION: {
                    playTrack(position);
                    String eventName = getSoundboardEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio509284");
                    break;
                }

                case CONTEXT_MENU_PAUSE:
                    if (audioService != null) {
                        // Pause and stop act only when this row is the current item of the
                        // playlist the service holds, so a long-press on another row does not
                        // pause the track that is playing.
                        boolean isPlaylistPlaying = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                        if (isPlaylistPlaying) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    if (audioService != null) {
                        boolean isPlaylistPlaying = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position));
                        if (isPlaylistPlaying) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case CONTEXT_MENU_RESET:
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh = false;
                        // When the row is the current playing item, playback seeks to 0 and the
                        // cache progress is reset; for any other row only the cache progress is
                        // reset, which needs the bound cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        // No broadcast is sent, so refresh now
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            // Track information dialog
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState both
                // look into it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialogBuilder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel keeps a later rotation from
                                // reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                result = dialogBuilder.create();

                break;
            }

            // Progress dialog while getting track info
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the lookup and clears the item, so no
                        // result opens the info dialog afterwards.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                result = dialog;
                break;
            }

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fill in information for the track info dialog
            case DIALOG_TRACK_INFO: {
                // The views are filled only while showingTrackInfo is set and the view has been
                // inflated.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;

                    // Track title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the no-title string instead.
                        textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field has a heading, a divider line and a text view; all three
                    // are shown for non-empty text and set to GONE otherwise, so an empty field
                    // leaves no gap.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast information
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Track description
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to the same place
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Start the task that gets the track info
            case DIALOG_GET_TRACK_INFO: {
                // The lookup uses the track stored by onContextItemSelected or restored from saved
                // state.
                final AudioItem track = trackInfoItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // Live stream: only query the stream again if it did not fail last time
                        if (isNewError(track.uri)) {
                            trackInfoItem = track;
                            StreamInfoTask task = new StreamInfoTask(new Audio509284TrackDownloadListener(this, track));
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                            return;
                        }
                        showTrackInfo(track, DownloadResult.empty());
                        return;
                    }

                    trackInfoItem = track;
                    TrackInfoCallback infoListener = new Audio509284TrackInfoLoadedCallback(this, track);

                    // Bundled assets are read through an asset file descriptor; other tracks go to
                    // StreamTrackInfoTask with their URI.
                    if (track.isAsset()) {
                        // The asset task needs the asset's file descriptor
                        AssetTrackInfoTask task = new AssetTrackInfoTask(infoListener);
                        trackInfoTask = task;
                        try {
                            String trackFilename = track.uri;
                            String folderName = playlist.folder;
                            // Example: folder "sounds" and file "a.mp3" give "sounds/a.mp3"; a
                            // null or empty folder gives "a.mp3".
                            String path = ((folderName != null) && !"".equals(folderName))
                                    ? folderName + "/" + trackFilename
                                    : trackFilename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is dropped and the dialog
                            // opens from the track's own data, posted so it runs after this
                            // prepare call returns.
                            e.printStackTrace();

                            // Could not open the asset
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, DownloadResult.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Read the info from the track's URL
                    StreamTrackInfoTask task = new StreamTrackInfoTask(infoListener);
                    trackInfoTask = task;
                    task.execute(new String[]{track.uri});
                    return;
                }

                // With no track to look up, the progress dialog is removed by a posted runnable,
                // after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Second step of setting a sound: stores the request and row, then either applies the sound at
     * once when storage permission is held, or asks for it, showing a rationale dialog first when
     * the platform says one is due. The stored values are what onRequestPermissionsResult uses to
     * finish.
     */
    private void checkPermissionAndSetAudio(int requestType, int position) {
        pendingRequestType = requestType;
        pendingTrackIndex = position;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio509284.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // pendingRequestType doubles as the request code, and so selects
                                // the sound kind in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio509284.this, perms, pendingRequestType);
                                break;
                            default:
                                // Any button other than OK, including Cancel, ends the flow.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, positive, cancel);
            } else {
                String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(Audio509284.this, perms, requestType);
            }
        } else {
            // The permission is already held, so the sound is set now and the pending values are
            // cleared, as the result callback would do.
            switch (requestType) {
                case REQUEST_STORAGE_SET_AUDIO:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_STORAGE_SET_NOTIFICATION:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_STORAGE_SET_ALARM:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Show an OK/Cancel confirmation dialog; both buttons go to the same click handler
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener yesHandler, DialogInterface.OnCancelListener cancelListener) {
        // The handler tells the two buttons apart by the button value it receives; dismissing with
        // Back calls the cancel listener instead.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesHandler)
                .setNegativeButton(android.R.string.cancel, yesHandler)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    // Set the repeat mode, save it and show the text as a toast, if not empty
    private void setRepeatMode(Playlist.RepeatMode newMode, String text) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs =
                getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously, so getRepeatMode reads the new value right away.
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            if (text != null && text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * First step of setting a sound without write-settings permission: stores the request and row,
     * then offers to open the system settings screen for this package. The answer comes back in
     * onActivityResult under REQUEST_APP_WRITE_SETTINGS.
     */
    private void requestWriteSettingsThenSet(int requestType, int position) {
        pendingRequestType = requestType;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(intent, REQUEST_APP_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;

                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, positive, cancel);
    }

    // Load the saved playlist, if it is not older than the maximum age
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.action.LOAD",
                null, this, Audio509284_PlaylistManager.class);

        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio509284_playlist.json");
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        // Start loading the playlist in the service
        startService(loadIntent);
    }

    /**
     * Hands the current playlist to the manager through its static slot before starting the save,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.action.SAVE",
                null, this, Audio509284_PlaylistManager.class);
        saveIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio509284_playlist.json");
        Audio509284_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Before API level 23 no write-settings permission exists, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**************************************************************************
     * Receiver for messages from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean thisPlaylistPlaying = isPlaylistPlaying();

            if (!thisPlaylistPlaying) {
                // Ignore broadcasts for other playlists
                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                int oldPlayerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // Update playlist views for state changes that affect the current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // Update seek bar position
                    int newPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);

                    // The maximum is reset from the service duration on each position update, so a
                    // new track's length applies at once.
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(newPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        // TimeFormatter turns the position from the broadcast into the time label
                        // text.
                        String timeCurrentText = TimeFormatter.format(newPosition);
                        currentTimeView.setText(timeCurrentText);
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // Audio service or media player error
                String status = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (status != null) {
                    setStatusText(status);
                }
            }
        }
    }

    // Connection to audio service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Give the playlist to the service unless the service already has one
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    // Only take over the service's playlist if it is the same one
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        // The adapter is switched to the adopted list so the rows and the service
                        // see the same object.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    // Explicitly requested to autoplay a track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Fresh start, so play the first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Connection to audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio509284_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistTask = null;
        }
    };

    /**************************************************************************
     * Receiver for messages from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Asks the manager to build the playlist from the resource arrays. It seeds the manager with
     * an empty playlist carrying the id, modes and class name, passes the array ids and file name,
     * and asks for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio509284_PlaylistManager.class);

        // The playlist settings used while expanding the playlist resources
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio509284/playlist_82";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The manager fills in the seeded playlist, so the id matches the one used for fixed
        // playlists in onCreate.
        Audio509284_PlaylistManager.setCurrentPlaylist(expander.build());

        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio509284_track_files);
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio509284_track_titles);
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio509284_track_descriptions);
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio509284_track_types);
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio509284_playlist.json");
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        // Start spinning the action item
        showRefreshAction();
    }

    /**
     * Shows the current playlist in the list, creating the adapter the first time, restores the
     * saved scroll and then runs any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Start (or update) the adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio509284));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list scroll position
        restoreListScroll();

        // Start playing after the playlist adapter is filled
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean serverPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or is paused on a different
                // playlist. Example: the service is paused on this same playlist; nothing starts,
                // yet the flags are still cleared so the paused track is not replaced later.
                if (audioService.isStopped() || (audioService.isPaused() && !serverPlaylistMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Play first track on fresh load of this playlist
                boolean serverPlaylistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serverPlaylistMatch)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method ends here and leaves the flags as they are.
                return;
            }
            // Reached only with both playlist and service present; without the service the flags
            // stay set for onServiceConnected.
            autoPlayPending = false;
        }
    }

    // Hand a newly loaded playlist to the service, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        // The service is playing another playlist
                        return;
                    }
                    // The items may have been reordered, so find the service's current track
                    int selected = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when it still points at the
                    // service's current item.
                    if ((selected == -1)
                            || !AudioItem.areSame(serviceList.getItem(selected), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selected = newPlaylist.indexOf(currentItem);
                            if (selected == -1) {
                                selected = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selected = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selected)) {
                        newPlaylist.setCurrentIndex(selected);
                    }
                }
                // The playback state is carried over whenever the service has a playlist, even
                // when the selection was not changed.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Selects the row, then asks the service to play it, but only when the adapter has an item at
     * that row and the service is bound. Without a binding it only binds; the intent that started
     * playback also serves as the bind intent.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            // The track is taken from the adapter rather than the playlist, so the row shown is
            // the one checked.
            track = (AudioItem) adapter.getItem(trackNum);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                // Play using the service
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackNum);
                startService(intent);

                // Clears the cached title view so setStatusText finds it again.
                titleView = null;

                // Bind to the service if it is not bound
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Last step of setting a sound: checks in turn that external storage is mounted, a playlist
     * exists, the row is valid, the track is not a live stream, and, for ringtones only, that the
     * device has phone hardware. Each failure shows its own toast; success starts
     * SetRingtoneService with the track, the playlist folder and the kind.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneKind) {
        if (isExternalStorageMounted()) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneKind)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneHardware() && (ringtoneKind == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneKind);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneKind)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager kinds to their display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resID = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: resID = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resID = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resID = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resID);
    }

    private static String getSoundboardEventName() {
        // Returns "soundboard_event".
        String eventNameEntityWithUnderscores = "Soundboard".toLowerCase();
        return eventNameEntityWithUnderscores + "_event";
    }

    // true if the service is bound and playing this activity's playlist
    private boolean isPlaylistPlaying() {
        // Only playlist identity is compared, so a paused or stopped service holding this playlist
        // also counts.
        return ((audioService != null) && (playlist != null)) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasPhoneHardware() {
        // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only tablets, gives false.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean has = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return has;
    }

    private static boolean isExternalStorageMounted() {
        // Anything other than MEDIA_MOUNTED, including read-only media, counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String path) {
        // The cache key is turned into a local path by the cache service; a null or empty path, or
        // no bound service, gives false.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * Takes manager results: a loaded or expanded playlist replaces the current one, keeping the
     * user's repeat and shuffle modes; a missing saved copy starts an expansion; an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Counts as playing when the service has no playlist or holds this one; only then
                // is the new playlist forced onto the service at the end.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist latestList = Audio509284_PlaylistManager.getCurrentPlaylist();

                if (latestList != null) {
                    playlist = latestList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before refreshAdapter, so the selected row already matches the
                    // service's track when the list is redrawn.
                    syncWithServicePlaylist(playlist);

                    // Fill in the playlist in the adapter
                    refreshAdapter();

                    // A loaded playlist is saved again; the expanded branch skips this because the
                    // expand request asked the manager to save.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist latestList = Audio509284_PlaylistManager.getCurrentPlaylist();

                if (latestList != null) {
                    playlist = latestList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    // Fill in the playlist in the adapter
                    refreshAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Stop spinning the action item
                hideRefreshAction();
            } else if ("com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.dranenix.voicesofmlbb.Audio509284.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop spinning the action item if the expansion failed
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for both ringtone service results; neither result changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Nothing has to be done for either result
            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Brings the cache states of the playlist's tracks up to date
    final class CacheSyncTask extends AsyncTask {
        Audio509284 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cacheIsPersistent = CachePreferences.isCacheEnabled();
                boolean autoCacheAll = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in, so no row here
                    // counts as the playing one.
                    AudioItem playingItem = isPlaylistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling in onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isInCache(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    // The downloaded file must still exist
                                    if (!(cacheIsPersistent && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.markDownloaded(key, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheIsPersistent && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // Start queued downloads
                                CacheItem.CacheState status = cacheItem.state;
                                // With automatic download on, queued remote non-live tracks start
                                // downloading.
                                if (autoCacheAll && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING)
                                        || (status == CacheItem.CacheState.STREAMING))
                                        && (!isPlaylistPlaying || !isPlayingItem)) {
                                    // Only this playlist's playing item may be marked as playing
                                    activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // Mark the state of the item that is playing
                            if (isPlaylistPlaying && isPlayingItem) {
                                // The playing item is marked STREAMING or PLAYING while playing,
                                // PAUSED while paused, and left as it is in any other state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the download records are checked; a record needing no
                    // change is skipped with continue, and any other record counts as a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isInCache(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    if (cacheIsPersistent && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.markDownloaded(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheIsPersistent && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is the cacheChanged flag, boxed as a Boolean.
            Boolean cacheChanged = (Boolean) result;

            // Redraws only when something changed and the task was not cancelled, and only while
            // the list still exists.
            if (!isCancelled() && cacheChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Update the seek bar and time every second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            String timeCurrentText = TimeFormatter.format(position);
                            currentTimeView.setText(timeCurrentText);
                        }
                    } else {
                        // No position is known yet
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            String timeCurrentText = "0:00";
                            currentTimeView.setText(timeCurrentText);
                        }
                    }

                    // Repeat while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // Blinks the current time label
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

	/**
	 * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
	 */
	void finishTrackInfoLoad() {
		// onSaveInstanceState writes "GettingTrackInfo" only while trackInfoItem is non-null.
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Drops the built track-info dialog, so the next showDialog builds its views from the current
	 * fields.
	 */
	void refreshTrackInfoViews() {
		// After removal, the next showDialog goes through onCreateDialog again and inflates a
		// fresh trackInfoView.
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Makes the track-info dialog open at its top.
	 */
	void prepareTrackInfoDialog() {
		// onPrepareDialog posts a scrollTo with this value, so zero puts the description back at
		// the top.
		trackInfoScrollY = 0;
	}
}
