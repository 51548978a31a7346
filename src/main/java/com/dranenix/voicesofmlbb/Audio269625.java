/*
 * Runs a soundboard screen that lists a set of audio tracks in a RecyclerView and plays them
 * through a bound AudioService, with AudioCacheService handling downloads and
 * Audio269625_PlaylistManager loading, expanding and saving the playlist file. onCreate builds the
 * playlist from string-array resources, or, when Playlist.isExpandable says so, asks the manager
 * for it; the list then comes back through PlaylistManagerReceiver. onStart binds the audio
 * service and registers three local receivers, and onStop unbinds and unregisters them. Because
 * audioService is only set once the binding connects, code that uses it checks it for null first.
 * Row actions come from a context menu whose group id picks the action and whose item id is the
 * row. Setting a ringtone needs the write-settings grant first and the storage permission second.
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
 * Acts as the click listener for the player buttons and as both PlaylistAdapter listeners.
 * refreshList passes this activity to the adapter three times: as context, as the row click
 * listener and as the row context-menu listener.
 */
public class Audio269625 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Registers and unregisters the three receivers in onStart and onStop. It is assigned in
     * onCreate, so it cannot be used before onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels and clears this task. CacheSyncTask reads everything through its activity
     * field, so that field has to be set before the task is executed.
     */
    private Audio269625.CacheSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset. It stays null until dialog 2 has been built
     * once.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track-info ScrollView. It is saved under TrackInfoScrollY and applied
     * again by a posted scrollTo when a description is shown. Every path that fills in new track
     * info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text fields for dialog 2. A null or empty artist, album or year hides its heading, line and
     * text views. An empty title is not hidden; it shows the track_has_no_title string instead.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    /**
     * Stream status block that showTrackInfo builds from a DownloadResult. It is empty for tracks
     * that are not live streams and when the lookup returned the empty result.
     */
    String trackInfoShoutcast;
    /**
     * Copied from the item's description. When non-empty, its section is shown and the saved
     * scroll offset is applied to it.
     */
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The group-6 context action sets it, and it is saved as
     * GettingTrackInfo, so onCreate can tell that a lookup was running. It is cleared when the
     * info is shown, when the lookup is cancelled and in onDestroy.
     */
    AudioItem pendingTrack;
    /**
     * Lookup task that onPrepareDialog starts for dialog 3. It is kept so the progress dialog's
     * cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored under the LastBad7Html key. differsFromLastHtml compares a live stream's
     * uri with this value, so a uri equal to it is not looked up again. It is volatile, so a write
     * made on one thread is seen on others.
     */
    volatile String lastBadHtml;

    private static boolean enabledFlag = true;
    /**
     * One instance shared by every instance of this activity. isParentReachable asks it, with the
     * argument "material", whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The last text that setTitleText put in the title view, for example an error message from the
     * audio service. It is saved as StatusText, and onCreate shows it again after recreation.
     */
    private String statusText;

    /**
     * True when the playlist comes from the playlist manager instead of being built in place.
     * Playlist.isExpandable decides it from the track types and files arrays. It gates the save in
     * onStop and the reload in onRestart, and it is saved as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service are available. onCreate sets
     * it to false. The service connection and refreshList clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared at
     * the end of onPause. onPause runs before that callback, so the flag is still true when
     * onDestroy runs, and onDestroy then lets playback continue.
     */
    private boolean retainingInstance;
    /**
     * The track list. It is created in onCreate with a linear layout manager, and refreshList
     * gives it its adapter.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListIndex and restoreListIndex to store and restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, found in onCreateOptionsMenu when refreshNeeded is set. While it is
     * null, startRefreshProgress records the request in progressOnRefresh instead of animating.
     */
    private MenuItem refreshMenuItem;
    /**
     * A progress request made before the menu existed. onCreateOptionsMenu replays it. It is saved
     * as StartProgressWhenActionReady, so a pending request survives recreation.
     */
    private boolean progressOnRefresh;
    /**
     * Keeps the refresh action in the options menu. When it is false, onCreateOptionsMenu removes
     * the action and refreshMenuItem stays null.
     */
    private boolean refreshNeeded;
    /**
     * -1 means the theme has not been read yet. onCreate fills it from ThemeHelper, and share
     * labels use it to name the theme when nothing else is available.
     */
    int themeId = -1;
    /**
     * Ringtone request carried across the permission prompts. The code is 1, 2 or 3 for ringtone,
     * notification or alarm, and it is also used as the permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row the pending ringtone request is for. Both pending fields return to -1 when the
     * request finishes, is refused or is cancelled.
     */
    private int pendingItemIndex = -1;
    /**
     * True while dialog 2 should show track info. The OK button and cancel both clear it. It is
     * saved as ShowingTrackInfo, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean trackInfoShowing;
    /**
     * Read from PodcastPreferences in each onStart; STREAM until then.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * This activity's track list. It is replaced by the service's instance when the service
     * already holds the same playlist, and by the manager's list after a load or expansion. It is
     * null until one of those paths, or the in-place build in onCreate, has run.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistHolder pendingPlaylistLoad;

    /**
     * Set only by audioConnection when the binding connects and set back to null in onDestroy.
     * Every use is null-checked, and unbinding in onStop leaves the reference in place.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and cleared in onStop. The null check in onStart
     * keeps it from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Looked up on the first position broadcast and cleared in onStop, so the next lookup finds
     * the view of the current layout.
     */
    private SeekBar seekBar;
    /**
     * Found on first use by setCurrentTimeText. blinkTimer also shows and hides it.
     */
    private TextView currentTimeView;
    /**
     * True between the cache service's onServiceConnected and onServiceDisconnected.
     */
    private boolean cacheBound;
    /**
     * While this is null, the context actions fall back to sending intents to AudioCacheService
     * instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Registered for the RINGTONE_SET and ERROR actions in onStart and removed in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts
     * between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Found on first use by setTitleText. It is cleared in onStop and after a play starts, so the
     * next update looks the view up again.
     */
    private TextView titleView;
    /**
     * The vibrant colour from onToolbarSwatchReady. A value of -1 leaves the previous colour in
     * place.
     */
    private int toolbarColor;
    /**
     * One Toast that applyRepeatMode reuses for every repeat change; only its text changes between
     * shows.
     */
    private Toast toast = null;
    private int unsetValueA = -536870913;
    private int unsetValueB = -536870913;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind that has been issued but is not yet torn down, so onStart does not bind a
     * second time. onStop resets it together with serviceBound.
     */
    private boolean serviceRequested = false;
    /**
     * Per-action switches, read both when the context menu is built and when an entry is chosen.
     * With these values the ringtone, notification and alarm entries are offered and share is not.
     * The ringtone entry also needs telephony.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * While false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareOptionVisible = false;

    /**
     * blinkTimer toggles this on each tick. The value read before the toggle decides whether the
     * time view is visible.
     */
    private boolean blinkVisible = false;
    /**
     * Handler for the thread that creates the activity. Task callbacks use it to move dialog work
     * back onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
     * a rotation from leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra, -1 for none. It is played and reset to -1 by
     * whichever comes first: the service connection, or a list refresh with the service bound.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for the audio service. On connect they reconcile this activity's playlist
     * with the service's copy, then run any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is read from the binder's serviceReference. A null result skips
            // everything below except setting serviceBound.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // If we have a playlist, ensure that it's assigned to the service, or take over
            // the service's copy of the same playlist.
            if (playlist != null && audioService != null) {
                // Empty service: this activity's list is handed over. Service already holding the
                // same playlist: this activity takes over the service's instance. Service holding
                // a different playlist: nothing changes.
                Playlist servicePlaylist = audioService.getPlaylist();
                // If audio is not already loaded ...
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // ... assign the activity's playlist copy to the service.
                    audioService.setPlaylist(playlist);
                    // As on the other paths that give the service this activity's playlist,
                    // playerType is set to 1 and the service's auto-play flag is turned off.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // Otherwise, use the service's playlist instance if it is the same playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Using the same object means index and state changes made by the service
                        // show up in this list without copying.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        // The adapter keeps its own playlist reference, so it has to be pointed at
                        // the service's instance too, or it would keep drawing the old copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A requested index takes precedence over autoPlayFirst. Both flags are cleared so
                // the play happens once. Unlike refreshList, this path does not check whether the
                // service is stopped or paused first.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service. On connect, the shared cache data file is set and
     * the activity's own cache file is given to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Tell the service which cache information files to use.
            cacheService.setCurrentFile("audio_cache.dat");
            // setCurrentFile runs first, so the shared file is in place before mergeAndDelete is
            // handed the activity-specific file.
            cacheService.mergeAndDelete("Audio269625_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops any playlist load that was waiting on this connection.
            pendingPlaylistLoad = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, which makes it blink.
     * Ticks do nothing until setCurrentTimeText has found the view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service about once a second. Each run writes the position to the seek bar and the
     * time text, then posts itself again only while the service reports playing. The loop
     * therefore ends by itself when playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is treated as no position: the bar receives -1 and the text
                    // shows 0:00 instead of a formatted time.
                    int cp = audioService.getCurrentPosition();

                    // Update SeekBar and current time display.
                    if (cp != -1) {
                        seekBar.setProgress(cp);
                        setCurrentTimeText(formatTime(cp));
                    } else {
                        seekBar.setProgress(cp);
                        setCurrentTimeText("0:00");
                    }

                    // Keep updating the SeekBar if still playing.
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the repeat to that view's message
                        // queue; 1000 ms gives one update per second.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stops playback when the user leaves the activity, unless the instance is being retained.
     */
    @Override
    protected void onUserLeaveHint() {
        // Stop service if not retaining instance AND playing
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            // The stop goes as an intent to the service's stop action, the same way the player
            // buttons send theirs.
            Intent serviceIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(serviceIntent);
        }
    }

    /**
     * Reports this screen to the base class as a list screen rather than a detail screen.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Get the activity type for analytics reporting.
     *
     * @return A string indicating the activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        // The same category string is passed literally to Analytics.logEvent throughout this
        // class.
        return "Soundboard";
    }

    /**
     * Get the activity's title String.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269625_activity_title);
    }

    /**
     * Opts this activity out of the base class's custom window colour handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //
    // Activity override methods
    //

    @Override
    protected void setContentView() {
        // Called by the base class. The layout supplies the recycler, contentAdLayout, seekbar,
        // time_current and track_title views that this class looks up by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. The grant is checked with canWriteSettings instead of
        // resultCode. If it was granted and a request is still pending, the flow moves on to the
        // storage-permission step; if not, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkPermissionThenSetRingtone(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the list, restores track-info and refresh state from the bundle, then either asks
     * the manager for the playlist or builds it from resources on the spot. A manager operation
     * that is already running is not started a second time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize fields
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set our title
        setToolbarTitle(R.string.Audio269625_activity_title);

        // Create the recycler view containing the list of playlist items to choose from
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its adapter's contents, which lets it
        // skip a layout pass when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId is read only once per instance.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeColor(this);
        }

        // Initialize state
        boolean hasShowingState = false;
        // Reads back the keys onSaveInstanceState wrote. hasShowingState becomes true if dialog 2
        // was open or a lookup was pending, and that later changes the maximum age of the playlist
        // load.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasShowingState = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                hasShowingState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes straight back into the title view.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressOnRefresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Do any of our extras change state?
        Intent extras = getIntent();
        if (extras != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = extras.getIntExtra("AutoPlayTrack", -1);
            extras.getBooleanExtra("fromNotification", false);
        }

        // Initialize UI
        autoPlayFirst = false;
        // Only an idle manager gets a new load, or the list is built here. While the manager is
        // busy, the list arrives later through PlaylistManagerReceiver.
        if (!Audio269625_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio269625_track_types,
                    R.array.Audio269625_track_files);

            if (playlistExpandable) {
                // The playlist manager service loads the playlist from its file.
                refreshNeeded = true;

                // 86400000 ms is one day. The maximum age drops to 0 when track info was showing
                // or being fetched at recreation, whether according to the trackInfoShowing field
                // or to the restored bundle.
                startPlaylistLoad(!trackInfoShowing && !hasShowingState ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built in place from the files, titles, descriptions
                // and types arrays. They use the id Audio269625/playlist_58, the same id
                // expandPlaylist gives the manager, with the current shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269625/playlist_58";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Audio269625_track_files, R.array.Audio269625_track_titles,
                        R.array.Audio269625_track_descriptions, R.array.Audio269625_track_types);
                withTracks.source = Playlist.PlaylistSource.MANUAL;
                withTracks.shuffleMode = currentShuffleMode();
                withTracks.repeatMode = currentRepeatMode();
                withTracks.className = getClass().getName();

                playlist = withTracks.build();
                // refreshList creates the adapter and may start auto-play if the service is
                // already bound.
                refreshList();
            }
        } else {
            // On a first creation while the manager is busy, expandability still has to be decided
            // here. After recreation it came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio269625_track_types,
                        R.array.Audio269625_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Progress is shown only for a running expansion. If the menu does not exist yet,
            // startRefreshProgress keeps the request for onCreateOptionsMenu.
            if (Audio269625_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the current display rotation, so a rotation can be told apart from leaving
        // the activity in onPause().
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // If there is no default display, displayRotation stays -1. That never equals a real
        // rotation, so onPause will not stop playback.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // -1 means no vibrant colour was found, so the previous colour is kept.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
        }
    }

    //
    // PlaylistAdapter listener methods
    //

    /**
     * Play track.
     *
     * @param which Which track.
     */
    @Override
    public final void onItemClick(int which) {
        // A negative position from the adapter is ignored, so nothing plays and nothing is logged.
        if (which >= 0) {
            playTrack(which);

            // Post analytics event
            analyticsEventName();
            getActivityTitleForAnalytics();
            // Logged after playTrack has been asked to play, with category Soundboard, action Play
            // and this activity's name as the label.
            Analytics.logEvent("Soundboard", "Play", "Audio269625");
        }
    }

    /**
     * Create the context menu for tracks.
     *
     * @param menu     The menu.
     * @param position The adapter position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id is the action: 1 ringtone, 2
        // notification, 3 alarm, 4 share. onContextItemSelected decodes both. An invalid position
        // adds no entries, so the menu has no items.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio. hasTelephony treats a missing
            // TelephonyManager as having one.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //
    // Player controls
    //

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the clicked player control. A null view is ignored.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this activity's playlist to the service, then asks it to play the
                    // playlist's current index, or 0 when there is no playlist. Nothing happens
                    // until the service is bound.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(playIntent);

                    // Post analytics event
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269625");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, it moves the track itself. Otherwise
                // only the playlist's current index changes and the list redraws, and no audio
                // starts.
                if (isPlayingOwnPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingOwnPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Next takes the same two routes as previous, passing MANUAL as the reason to
                    // the playlist.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle mode is not changed here; only the message is looked up.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                // applyRepeatMode stores each step and shows a toast for it.
                switch (currentRepeatMode()) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //
    // Context Menu Handling
    //

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist row and the group id carries the action. An item id of
        // -1 has no row, so the base class handles it.
        int actionId = item.getItemId();
        if (actionId == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        // Group 6 opens track info. Every other group goes through the switch, and unknown groups
        // go to the base class.
        if (group != 6) {
            switch (group) {
                // Groups 1 to 3 set the row as a ringtone, notification or alarm sound. Without
                // the write-settings grant, the request is parked in the pending fields and the
                // user is sent to grant it. onActivityResult picks it up from there.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(1, actionId);
                        } else {
                            requestWriteSettingsPermission(1, actionId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(2, actionId);
                        } else {
                            requestWriteSettingsPermission(2, actionId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionThenSetRingtone(3, actionId);
                        } else {
                            requestWriteSettingsPermission(3, actionId);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // Shares a text label for the chosen row. A label that comes back empty is
                        // replaced by the listening_to text naming the theme.
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(actionId);
                            if (item2 != null) {
                                String trackInfo = buildTrackLabel(item2);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to,
                                            ThemeHelper.getThemeName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Context Play
                case 11:
                    // Play through the cache, for cacheable tracks that are not live streams. The
                    // download is requested with a PendingIntent that plays the row. It carries
                    // the playlist id, the manager prefix, the title and a second PendingIntent
                    // that reloads the playlist file. Each PendingIntent gets a new request code
                    // from IdGenerator, so it is not matched with an earlier one built from an
                    // equal intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(actionId);
                        if (audioItem != null && audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {

                            // Set request code
                            int requestCode = IdGenerator.nextId();

                            // Build intent for auto-play
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent(
                                    "com.dranenix.voicesofmlbb.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra(
                                    "com.dranenix.voicesofmlbb.extra.TRACK_INDEX", actionId);
                            autoPlayIntent.putExtra(
                                    "com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (playlist != null) {
                                autoPlayIntent.putExtra(
                                        "com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoPlayIntent.putExtra(
                                    "com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio269625_PlaylistManager.getActionPrefix());

                            // Add the title for reporting
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra(
                                        "com.dranenix.voicesofmlbb.extra.TITLE", title);
                            }

                            // Add an intent for the Audio Service to use to get the playlist
                            Intent loadIntent = Audio269625_PlaylistManager.createLoadIntent(
                                    this, "Audio269625_playlist.json");
                            // The reload intent gets its own request code as well, so it stays
                            // distinct from the play PendingIntent.
                            autoPlayIntent.putExtra(
                                    "com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this, IdGenerator.nextId(), loadIntent, 0));

                            // Create a PendingIntent to give to the service
                            PendingIntent autoPlay = PendingIntent.getService(
                                    this, requestCode, autoPlayIntent, 0);

                            // Request download and play.
                            if (autoPlay != null) {
                                // With a bound cache service the download is started directly.
                                // Otherwise an intent to AudioCacheService carries the same uri,
                                // the auto-play flag and the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri,
                                            false, true, autoPlay);
                                } else {
                                    // Download the file and send auto-play intent.
                                    Intent downloadIntent = new Intent(
                                            "com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.dranenix.voicesofmlbb.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra(
                                            "com.dranenix.voicesofmlbb.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
                                            autoPlay);
                                    startService(downloadIntent);
                                }

                                // Post analytics event
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio269625");
                            } else {
                                // PendingIntent.getService returned null, so no download is
                                // requested and the user sees an error.
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Context Stage
                case 12:
                    // Stage: downloads a cacheable, non-live track into the cache without playing
                    // it. Auto-play is off on both routes.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(actionId);
                        if (audioItem != null
                                && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Without a bound cache service the download goes out as an intent;
                            // with one, it is a direct call.
                            if (cacheService == null) {
                                // Use service
                                Intent intent = new Intent(
                                        "com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Context Remove From Cache
                case 13:
                    // Removing from the cache needs a bound cache service. Without one this choice
                    // does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem item6 = playlist.getItem(actionId);
                        if (item6 != null) {
                            cacheService.deleteCache(item6.uri);
                        }
                    }
                    break;

                // Context Play Buffer/Play Complete
                case 14:
                case 15:
                    // Groups 14 and 15 both play the row at once and log a Play event.
                    playTrack(actionId);

                    // Post analytics event
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269625");
                    break;

                // Context Pause
                case 16:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track. Otherwise the choice is ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(actionId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent2 = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent2);
                    }
                    break;

                // Context Stop
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(actionId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent3 = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent3);
                    }
                    break;

                // Context Reset
                case 18: {
                    // Reset rewinds a row. For the track the service is playing, the service seeks
                    // to 0 and the row's cached progress is set to 0. For any other row only the
                    // cached progress is reset, and that needs the cache service. The list redraws
                    // only if one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean madeChanges = false;
                        boolean isOurTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(actionId);
                        if (isOurTrack) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setCacheProgress(playlist.getUri(actionId), 0);
                            }
                            madeChanges = true;
                        } else if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(actionId), 0);
                            madeChanges = true;
                        }
                        if (madeChanges) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Context Delete
                case 19:
                    // Delete removes the row's cached file, through a direct call when the cache
                    // service is bound and through a DELETE intent otherwise.
                    if (playlist != null) {
                        AudioItem item6 = playlist.getItem(actionId);
                        if (item6 != null) {
                            if (cacheService == null) {
                                // Use service
                                Intent intent = new Intent(
                                        "com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                        item6.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCache(item6.uri);
                            }
                        }
                    }
                    break;

                // Unknown groups are handled by the base class and its return value is used.
                default:
                    return super.onContextItemSelected(item);
            }
        } else if (this.playlist != null) {
            // The row becomes pendingTrack and progress dialog 3 opens. onPrepareDialog starts the
            // lookup that matches the track type.
            AudioItem item7 = this.playlist.getItem(actionId);
            if (item7 != null) {
                pendingTrack = item7;
                showDialog(3);
            }
        }
        // Every handled group returns true, even when its checks failed and no action was taken.
        return true;
    }

    /**
     * Called to create a dialog to be shown.
     *
     * @param id The ID of the dialog.
     * @return The newly created dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown during a lookup.
        // Their views are left empty here because onPrepareDialog fills them every time they are
        // shown.
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear trackInfoShowing, so onPrepareDialog
                                // and onSaveInstanceState stop treating the dialog as open.
                                trackInfoShowing = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).
                        create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup task and removes the
                        // dialog, so the next request builds a new one. A cancel with no task
                        // running changes nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then removes share and refresh when they are not wanted.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Handle visibility of our custom action buttons
        if (shareOptionVisible) {
            // When share is wanted, it is forced onto the toolbar with its own icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If button needed, save it for reference; start progress if flag set
        if (refreshNeeded) {
            // refreshMenuItem is kept so startRefreshProgress and stopRefreshProgress can expand
            // and collapse it. A progress request made before the menu existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnRefresh) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This three-argument onCreateOptionsMenu belongs to the base class; its result decides
        // whether the menu is shown.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class's delayed load, the banner is loaded again into the same container
        // onCreate used.
        super.onDelayedAdLoad();

        // Load the content ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stop service if not retaining instance AND playing
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent serviceIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(serviceIntent);
        }
        // Cancelling the lookup here stops a finished lookup from showing its dialog on an
        // activity that is being destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        // Clearing the reference ends all further use of the service from this instance.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that are not handled, including both shuffle entries, fall through to the base
        // class.
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            // Goto Current Item
            case R.id.goto_current_track:
                // goto_current_track only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Shuffle mode off and on are not handled here.
            case R.id.shuffle_mode_off:
                break;

            case R.id.shuffle_mode_on:
                break;

            // Repeat mode all
            case R.id.repeat_mode_all:
                // The repeat entries need a playlist. applyRepeatMode is given no message here, so
                // no toast appears.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Repeat mode off
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // Repeat mode one
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Refresh button (icon)
            case R.id.refresh:
                // Cause the playlist to be re-expanded from the resources.
                saveListIndex();
                // The list position was saved just before this call, because the expansion
                // replaces the adapter's playlist and refreshList then scrolls back to the saved
                // row.
                expandPlaylist();

                // Post analytics event
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269625");
                handled = true;
                break;

            // Share button (icon)
            case R.id.share:
                // The share text comes from the service while it is active, otherwise from the
                // playlist's current item. If both give nothing, it falls back to the theme name.
                String trackLabel = "";
                if (audioService != null && audioService.isActive()) {
                    // Create description of item that's playing
                    String serviceTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (serviceTitle != null && serviceTitle.length() > 0 &&
                            !serviceTitle.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, serviceTitle);
                    }

                    // Append the track's URI where it has one to share
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Only remote items add their uri, separated by a space when a title came
                    // first.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Otherwise, describe the playlist's current item
                    trackLabel = buildTrackLabel(playlist.getCurrentItem());
                }

                // default share label
                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(shareIntent);

                // Set handled
                handled = true;
                break;

            // Stop button
            case R.id.stop:
                // Stop is marked handled even when the service is not bound.
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        // Stops playback when the screen is left but not when it is rotated, then saves the list
        // position and clears retainingInstance.
        super.onPause();

        // Stop service if playing and the activity is not just being rotated
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)
                    getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // The same rotation as at creation means this pause is not a rotation. For
                // example, displayRotation 0 and rotation 0 stop playback, while 0 and 1 keep it
                // playing for the recreated activity.
                if (displayRotation == rotation) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
        }

        // Save current list index
        saveListIndex();
        // Cleared after the checks, so a retain that follows this pause can set it again before
        // onDestroy.
        retainingInstance = false;
    }

    /**
     * Called just before the dialog is shown.
     *
     * @param id     The ID of the dialog.
     * @param dialog The dialog to be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields each time it is shown, so a recreated
        // dialog shows the restored text. An empty artist, album, year, stream status or
        // description hides its section with GONE.
        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView text;
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the track_has_no_title string instead of being hidden.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist: the heading, divider line and text are shown or hidden together.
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

                // Album follows the same show-or-hide rule as artist.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                // Year follows the same rule.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                // The stream status block that showTrackInfo built follows the same rule.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The description is the only section that also restores the scroll offset.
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
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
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
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup that fits the track: server info for live streams,
            // metadata from the asset file for bundled tracks, and metadata from the stream for
            // everything else.
            final AudioItem item = pendingTrack;
            if (item != null) {
                // Live stream?
                if (item.type.isLiveStream()) {
                    // Yes, get the stream's server info
                    if (differsFromLastHtml(item.uri)) {
                        // Reached only when the stream's uri differs from lastBadHtml. Otherwise
                        // the dialog opens at once with the empty result, which fills only the
                        // title and description.
                        pendingTrack = item;
                        Downloader.DownloadListener listener = new Audio269625TrackDownloadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingTrack = item;
                    TrackInfoCallback listener = new Audio269625TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            // compute the path inside the assets
                            String trackUri = item.uri;

                            // Asset uris are relative to the playlist folder when one is set. For
                            // example, folder "sfx" and uri "a.mp3" open "sfx/a.mp3".
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackUri = folder + "/" + trackUri;
                            }
                            task.execute(getAssets().openFd(trackUri));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the progress dialog is replaced by
                            // dialog 2 showing only the title and description, the same fields
                            // showTrackInfo sets after a failed lookup.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        // Show the dialog. onPrepareDialog() will populate it.
                                        trackInfoShowing = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask task2 = new StreamTrackInfoTask(listener);
                        trackInfoTask = task2;
                        task2.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches currentRepeatMode. Any other mode checks
        // the off entry.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                MenuItem repeatItem;
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the storage-permission requests made for a ringtone,
        // notification or alarm. If the request is granted, the sound is set for pendingItemIndex.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared whatever the outcome, so a refused request is not
        // retried.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand the playlist depending on what the playlist manager last did.
        if (playlistExpandable) {
            // Only a manager-driven playlist is refreshed on restart.
            AdManager.refresh();
            PlaylistStatus status = Audio269625_PlaylistManager.getStatus(this);
            // After a restart the list is expanded again if the manager last expanded it, or
            // loaded with a one-day maximum age if it was last saved. Any other status leaves the
            // list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // If it's just saved, load it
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set a flag to indicate we're retaining instance
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the same keys onCreate reads back. GettingTrackInfo is written only while a
        // lookup is pending.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live view only while dialog 2 is open. Otherwise no
        // offset is written and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressOnRefresh);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the audio service and registers the three local receivers. Each step is guarded,
        // so a second onStart without an onStop in between repeats none of them.
        super.onStart();

        // Read our desired player type
        playerMode = PodcastPreferences.getPlayerType(this);

        //
        // Bind to the service
        //

        if (!serviceBound && !serviceRequested) {
            // serviceRequested stays set until onStop, so a bind that has not connected yet is not
            // issued again.
            serviceRequested = true;
            Intent startIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START",
                    null, this, SoundboardService.class);
            startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            // Start the service if not already started and bind to it
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        //
        // Set up our receivers
        //

        // The audio receiver
        if (audioReceiver == null) {
            // One receiver handles state, now-playing text, position, track and error broadcasts
            // from the audio service.
            IntentFilter filter = new IntentFilter(
                    "com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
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

        // The SetRingtoneService receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results arrive here: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter(
                    "com.dranenix.voicesofmlbb.Audio269625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269625.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        // Saves the playlist unless the manager is already saving or expanding, then cancels the
        // sync task, unbinds, unregisters the receivers and drops the view references.
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio269625_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceRequested = false;
        }

        // Unregister our receivers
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

        // Clear binding components
        titleView = null;
        // Dropping the view references makes the next updates look the views up again.
        seekBar = null;

        // Stop refreshing
        stopRefreshProgress();
    }

    /**
     * Sets the repeat mode on the service and on the playlist, stores its name under REPEAT_MODE
     * and shows the message if one is given. currentRepeatMode reads the stored value first, so
     * the choice lasts beyond this activity.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message) {

        // Set repeat in service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set repeat in playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Store the setting in shared preferences
        SharedPreferences preferences = getSharedPreferences(
                "com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before the toast
                // appears.
                editor.commit();
            }
        }

        // Show a toast
        if (message != null && message.length() > 0) {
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
    }

    /**
     * Receives broadcasts from the audio cache service; they are not acted on.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the list and the playback position while the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts that concern another playlist are ignored, so playback started elsewhere
            // does not move this list or its seek bar.
            if (!isPlayingOwnPlaylist()) {
                return;
            }

            // Our track, update UI
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // The entire list is refreshed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Any state change redraws every row, since the adapter is not told which row
                // changed.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up on the first position update after onStart, because
                // onStop drops the reference.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is reset on every update, so a new track's duration is
                        // picked up.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown here.
            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are not shown here.
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // An error replaces the title text and, through setTitleText, is kept in
                // statusText across recreation.
                String errorMessage = intent.getStringExtra(
                        "com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives playlist loaded/expanded/saved broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded lists replace this activity's playlist. A failed load falls back
            // to expanding from resources, and the expansion's own broadcast then delivers the
            // list.
            String action = intent.getAction();

            // Playlist loaded.
            if ("com.dranenix.voicesofmlbb.Audio269625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Is the service playing our own list?
                boolean playing = false;
                // playing is true when the service has no playlist or holds the same playlist as
                // the old list. Only then is the new list pushed to the service again further
                // down.
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = true;
                }

                // Keep the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Load and assign the playlist
                Playlist loaded = Audio269625_PlaylistManager.getCurrentPlaylist();
                // The repeat and shuffle modes read just before are copied onto the new list, so a
                // load does not reset them.
                if (loaded != null) {
                    // Assign the playlist
                    playlist = loaded;

                    // Assign repeat/shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update service playlist and current index
                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshList();

                    // Save the playlist
                    savePlaylist();

                    // The loaded list has been merged with the service's position and handed back
                    // to the manager to save. The service is then given the new list if it was
                    // playing this one.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            // Playlist not loaded
            else if ("com.dranenix.voicesofmlbb.Audio269625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we could not load the playlist, expand it from the resources.
                expandPlaylist();
            }
            // Playlist expanded.
            else if ("com.dranenix.voicesofmlbb.Audio269625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Is the service playing our own list?
                boolean playing = false;
                // Same steps as the loaded branch, but without a save here, since expandPlaylist
                // asked the manager to save once it finishes. The refresh progress ends
                // afterwards.
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = true;
                }

                // Keep the current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // Load and assign the playlist
                Playlist loaded = Audio269625_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // Assign the playlist
                    playlist = loaded;

                    // Assign repeat/shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update service playlist and current index
                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshList();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Clear any refreshing
                stopRefreshProgress();
            }
            // Playlist saved
            else if ("com.dranenix.voicesofmlbb.Audio269625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            // Error
            else if ("com.dranenix.voicesofmlbb.Audio269625.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries a PlaylistStatus name. Only ERROR_EXPANDING has an
                // effect here: it stops the refresh progress.
                String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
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
     * Broadcast receiver for actions from the SetRingtoneService; they are not acted on.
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
     * Displays the track info dialog. onPrepareDialog() will populate it.
     *
     * @param item   The track to show info for.
     * @param result The stream metadata, or the empty result if there is none.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Called by lookup callbacks. The task and pending track are cleared at once, and the
        // dialog work is posted to the handler so it runs on the activity's thread.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // A real result adds the song title and stream status. For example, item title
                    // "Radio" with song title "Song" gives "Radio", two line separators, then
                    // "Song". An empty song title leaves the item title alone.
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        String titleText = result.getSongTitle();
                        if (titleText.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows as offline and any other value as online. The
                        // current and unique listeners, peak, maximum and bitrate follow on
                        // separate lines.
                        trackInfoShoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        // Couldn't get info; just save the name.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Show the dialog. onPrepareDialog() will populate it.
                    trackInfoShowing = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    //
    // State handling
    //

    /**
     * Builds the track label (for sharing).
     *
     * @param item The item to build the label for.
     * @return The label.
     */
    private String buildTrackLabel(AudioItem item) {
        // With no title, the label is the uri alone. With a title, any of artist, album and year
        // follow in parentheses, separated by commas, and a remote uri comes after a space. For
        // example, title "A", artist "B" and album "C" give "A (B, C)". The result is always
        // passed through the listening_to format.
        String what = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                // Get track details
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Each detail counts only when it is non-null and non-empty.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Build the base what
                what = title;
                if (hasArtist || hasAlbum || hasYear) {
                    what += " (";
                    if (hasArtist) {
                        what += artist;
                        if (hasAlbum) {
                            what += ", " + album;
                        }
                        if (hasYear) {
                            what += ", " + year;
                        }
                    } else if (hasAlbum) {
                        what += album;
                        if (hasYear) {
                            what += ", " + year;
                        }
                    } else if (hasYear) {
                        what += year;
                    }
                    what += ")";
                }

                // Only remote items add their uri to a titled label.
                if (item.isRemote()) {
                    if (what.length() > 0) {
                        what += " ";
                    }
                    what += item.uri;
                }
            } else {
                // Just the audio location
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    what = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, what);
    }

    /**
     * Below API 23 no separate grant exists, so the check passes.
     */
    private boolean canWriteSettings() {
        // From API 23 on, writing system settings needs an explicit grant.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Second step of setting a sound. The request is recorded, then the sound is set at once if
     * storage write permission is held. Otherwise permission is requested, with a rationale dialog
     * first when the platform suggests one. A permission prompt continues in
     * onRequestPermissionsResult under the same request code.
     */
    private void checkPermissionThenSetRingtone(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Both prompting branches keep the pending fields, because onRequestPermissionsResult
        // reads pendingItemIndex when the answer comes back.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested once they accept.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Cancel
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    // OK
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(
                                                Audio269625.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // We need to request this permission before we can set the ringtone.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have permission. Set the sound.
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The sound was handed off, so the pending request is finished.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the which value. A back press or an
     * outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns false for a null uri and for the stored value. For example, with lastBadHtml "a",
     * "b" gives true and "a" gives false.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        trackInfoTask = null;
        pendingTrack = null;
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

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise the
     * service maps the name to a local path, which is checked on disk.
     */
    private boolean cacheFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getLocalPath(filename)).exists();
    }

    /**
     * Formatting is delegated to TimeFormatter, the same for the seek updates and the position
     * broadcasts.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * The view is looked up only on first use, and a missing view makes this do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * where the service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist loaded) {
        // Needs both a bound service and a list. With a service that has no playlist, the list is
        // simply handed over.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list already matches, only the playback state is copied. If it
                // holds a different playlist altogether, the method returns without handing
                // anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // Update the current track index with that of the service
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept while it still points at the item being
                    // played. Otherwise the playing item is searched for in the loaded list, first
                    // as an item and then by uri. For example, a service at index 3 whose playing
                    // item is now row 5 moves the loaded list to row 5.
                    if (newIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        // See if we can find it in the new list
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            newIndex = loaded.indexOf(track);
                            if (newIndex == -1) {
                                newIndex = loaded.indexOfUri(track.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the loaded list's index unchanged.
                    if (loaded.isValidIndex(newIndex)) {
                        loaded.setCurrentIndex(newIndex);
                    }
                }
                // The service's playback state is copied so the list shows the same play or pause
                // state as the service.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 1;
        }
    }

    /**
     * The stored preference comes first. The playlist, the service and OFF are used only when
     * loadRepeatMode returns null, which happens when no preferences object is available.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * With nothing stored, the default name makes the result OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Read the setting from shared preferences
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf needs a constant's exact name. applyRepeatMode stores mode.name(), which
            // matches.
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * First step when the write-settings grant is missing. The request is parked, a confirm dialog
     * explains why, and OK opens the system write-settings screen under request code 50 for
     * onActivityResult. Cancel or back clears the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // We need to request this permission before we can set the ringtone.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Cancel
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            // OK
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));

                                // Start the activity
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The text is stored before the view lookup, so it is saved even while the view is missing.
     */
    private void setTitleText(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index first. The play intent is sent only if the adapter has an
     * item at that index and the service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping titleView makes the next title update look the view up again.
            titleView = null;
            // If the binding has gone, the play intent is also used to bind again.
            if (!serviceBound) {
                serviceRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, external storage, the playlist, a valid row, live streams, and telephony
     * for ringtones, and shows a toast for the first failure. When all pass, SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(itemIndex) ?
                        this.playlist.getItem(itemIndex) : null;
                if (item != null) {
                    // A live stream is rejected for every sound type, and the toast names the
                    // type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Set the file as a ringtone now.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to their labels.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                // Any other type throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE. Without a
     * manager it is assumed to be one.
     */
    private boolean hasTelephony() {
        boolean result;
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * "Soundboard" lower-cased plus "_event" gives "soundboard_event".
     */
    private static String analyticsEventName() {
        return "Soundboard"
                .toLowerCase() + "_event";
    }

    /**
     * An AsyncTask that brings the cache states of all playlist items in line with the
     * cached files and the audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reads its playlist and services through this field, so the field has to point to the
         * owning activity before execute.
         */
        Audio269625 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every row, stopping early on cancel. Each cache entry is brought in line with the
         * caching setting and the file on disk. With a bound service, the current track is also
         * marked as playing, streaming or paused. Returns true when any state changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist list = activity.playlist;
            boolean anythingChanged = false;
            if (list != null && activity.cacheService != null) {
                // Read preferences
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();

                // If the audio service is playing this playlist, get audio currently being
                // played.
                if (activity.audioService != null) {
                    // isPlaying only means the service holds this playlist, not that audio is
                    // running; audioService.isPlaying() checks that further down.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem = isPlaying ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    // Loop through the playlist, setting states, if needed.
                    for (int i = 0, count = activity.playlist.size();
                         i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean itemIsCurrent = item.isSameAs(audioItem);

                            // Check on cache state
                            if (activity.cacheService.isInCache(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                // A downloaded entry is unmarked when caching is off or its file
                                // is gone. An entry in the DOWNLOADED state that is not marked
                                // downloaded is marked if the file exists, and reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    // Should cache be dropped?
                                    if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.markDownloaded(filename, false);
                                        anythingChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.markDownloaded(filename, true);
                                    } else {
                                        activity.cacheService.setCacheStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    anythingChanged = true;
                                }

                                // Handle changes in download settings
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live streams are handed to the downloader again.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Re-enqueue queued items.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !itemIsCurrent)) {
                                    // A row still shown as PLAYING or STREAMING that the service
                                    // is not playing is set to STOPPED.
                                    activity.cacheService.setCacheStatus(filename,
                                            CacheItem.CacheState.STOPPED);
                                    anythingChanged = true;
                                }
                            }

                            // The current row takes the service's state: STREAMING or PLAYING
                            // while audio runs, PAUSED when paused.
                            if (isPlaying && itemIsCurrent) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Neither playing nor paused: the row keeps its state and is
                                    // not counted as a change.
                                    continue;
                                }
                                activity.cacheService.setCacheStatus(filename, state);
                                anythingChanged = true;
                            }
                        }
                    }
                }
                // No audio service: only correct the cache states
                else {
                    // Without a bound service only the download marks are corrected.
                    for (int i = 0, count = activity.playlist.size();
                         i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.cacheService.isInCache(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        // Rows that are already consistent are skipped, so
                                        // anythingChanged is set only when something was actually
                                        // changed.
                                        continue;
                                    }
                                    activity.cacheService.markDownloaded(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.markDownloaded(filename, true);
                                    } else {
                                        activity.cacheService.setCacheStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                anythingChanged = true;
                            }
                        }
                    }
                }
            }

            return anythingChanged;
        }

        /**
         * Redraws the whole list only when a state changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //
    // Refresh actions
    //

    /**
     * Check if external storage is mounted.
     *
     * @return True if storage is mounted.
     */
    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts. A read-only mount fails this check.
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Starts the progress animation on the refresh action, or defers it until the action exists.
     */
    private void startRefreshProgress() {
        // Expands the refresh item's action view when the menu exists. Otherwise the request is
        // kept in progressOnRefresh for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressOnRefresh = false;
        } else {
            progressOnRefresh = true;
        }
    }

    /**
     * Stops the progress animation on the refresh action.
     */
    private void stopRefreshProgress() {
        // The deferred flag is cleared even without a menu item, so building the menu later does
        // not start progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressOnRefresh = false;
    }

    /**
     * Asks the playlist manager service to load the playlist file.
     */
    private void startPlaylistLoad(long maxAgeMs) {
        // Asks the manager to load the playlist file.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269625.PlaylistManager.action.LOAD",
                null, this, Audio269625_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                "Audio269625_playlist.json");
        // maxAgeMs goes out as the MAX_AGE_MILLISECS extra, 86400000 or 0 from the callers in this
        // class. The file name is the one savePlaylist and expandPlaylist also use.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    //
    // Playlist Methods
    //

    /**
     * Expands the playlist into a fresh list.
     */
    private void expandPlaylist() {
        // Request the playlist manager to expand the playlist
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269625.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio269625_PlaylistManager.class);

        // Note the playlist that we expect to see
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Uses the same id as the list built in onCreate. The shuffle and repeat modes are the
        // current ones, so the expanded list keeps them.
        builder.id = "Audio269625/playlist_58";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.className = getClass().getName();
        Audio269625_PlaylistManager.setCurrentPlaylist(builder.build());

        // Pass the resource IDs of the track arrays
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269625_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269625_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269625_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269625_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                "Audio269625_playlist.json");
        // Asks the manager to write the file after expanding, which is why the expanded branch of
        // the receiver does not save.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress starts at once. The EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshProgress();
    }

    /**
     * Refresh the list of tracks.
     */
    private void refreshList() {
        // Nothing is done before the RecyclerView exists.
        if (recyclerView == null) {
            return;
        }

        // Create the adapter on first use
        if (recyclerView.getAdapter() == null) {
            // The activity acts as the adapter's context, row click listener and context-menu
            // listener. Rows use the audio_list_row_audio269625 layout.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio269625));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreListIndex();

        // Now handle autoplay
        if (playlist != null && audioService != null) {
            // Do requested autoplay if set
            if (autoPlayTrack >= 0) {
                // Auto-play here starts only when the service is stopped, or paused on another
                // playlist. Playback already under way, and this list's own paused track, are left
                // alone.
                boolean isOurTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOurTrack)) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is used up even when the play was skipped.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isOurTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOurTrack)) {
                    playTrack(0);
                }
            }
            // autoPlayFirst is cleared only when both playlist and service exist. Otherwise it
            // waits for the service connection.
            autoPlayFirst = false;
        }
    }

    /**
     * Restore the index of the first visible entry in the list.
     */
    private void restoreListIndex() {
        // Reads listIndex from the activity's private preferences, defaulting to 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save the index of the first completely visible list item in the activity's preferences.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to save the playlist to its file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269625.PlaylistManager.action.SAVE",
                null, this, Audio269625_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                "Audio269625_playlist.json");
        // The playlist reaches the manager through setCurrentPlaylist, not through the intent, so
        // it is set before the SAVE request is started.
        Audio269625_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns true if the audio service is playing this activity's playlist.
     */
    private boolean isPlayingOwnPlaylist() {
        // Used for the audio receiver's early return and for the previous and next buttons.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
}
