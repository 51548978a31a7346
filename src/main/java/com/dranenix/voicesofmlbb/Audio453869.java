/*
 * Presents a list of audio tracks, plays them through a bound audio service, and lets the user set
 * a track as a ringtone, notification or alarm sound. A playlist comes from one of two places.
 * Either it is built at once from resource arrays, or a playlist-manager service loads, expands
 * and saves it in the background and reports back through local broadcasts. User actions become
 * intents sent to the audio, cache, ringtone and playlist-manager services, and broadcast
 * receivers feed service state back into the list, seek bar and title. The shared fields playlist,
 * audioService and the pending request code and position tie these paths together. onStart binds
 * the service and registers the receivers, and onStop undoes both, so the two calls must stay
 * paired.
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
* Activity to play audio and an audio playlist.
*/

public class Audio453869 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Set from the binder in audioServiceConnection and cleared only in onDestroy. It is null
     * until the first bind completes, so nearly every action checks it before sending an intent.
     */
    private AudioService audioService;
    /**
     * Receiver for audio service broadcasts. onStart registers it only while it is null and onStop
     * unregisters it and sets it back to null, so null doubles as the "not registered" flag.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receiver for set-ringtone results, registered and released with the same null-as-flag rule
     * as the audio receiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receiver for playlist-manager results (loaded, not loaded, saved, expanded, error),
     * registered in onStart and released in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained once in onCreate, and used for every local receiver registration and
     * unregistration.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by cacheServiceConnection. While it is null, the cache actions in the context menu
     * fall back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService;
    /**
     * Tracks whether the cache service connection is currently up, as reported by its connection
     * callbacks.
     */
    private boolean cacheBound;
    /**
     * Background pass that reconciles cache state with the playlist. onStop cancels it and drops
     * the reference.
     */
    private Audio453869.CacheSyncTask cacheSyncTask;

    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills its fields, and onSaveInstanceState
     * reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description. It is saved and restored across
     * recreation so the dialog reopens at the same place, and reset to 0 whenever info for a new
     * item is shown.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the track-info dialog. A null or empty value hides that field's heading,
     * divider and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means a lookup is in flight or should
     * begin when dialog 3 is prepared. It is saved in the instance state so a recreated activity
     * resumes the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info-fetch task, kept so it can be cancelled from the progress dialog's cancel
     * listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track URI by isNewErrorHtml and carried through the instance state. It is
     * volatile so a write from one thread is seen by reads on another.
     */
    volatile String lastErrorHtml;

    /**
     * True when the playlist comes from the playlist manager rather than being built in onCreate.
     * It is restored from the saved state and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection plays track 0 once the service is ready.
     * Each of those paths clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause. While true, onDestroy
     * and onUserLeaveHint do not stop playback.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the options menu. It is null when the menu has not been created yet or the
     * item was removed, and showRefreshAction then falls back to progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to animate the refresh item made before the menu existed.
     * onCreateOptionsMenu replays it, and it survives recreation through the saved state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Player type, starting as STREAM and reloaded from the podcast preferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * True while the track-info dialog is meant to be visible. The OK and cancel paths clear it.
     * When true at recreation, onCreate reloads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It is built locally in onCreate, replaced by the manager's
     * playlist on load or expand, or replaced by the service's own instance when both describe the
     * same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistHolder playlistListener;

    /**
     * Seek bar, looked up lazily by the position broadcast and set back to null in onStop so the
     * next lookup uses the current view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached title view. It is set to null in onStop and playTrack so that setTrackTitle looks it
     * up again.
     */
    private TextView trackTitleView;
    /**
     * Screen rotation captured in onCreate. onPause compares it with the current rotation to tell
     * a rotation apart from leaving the screen.
     */
    private int displayRotation;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is consumed once by
     * refreshList or the service connection, whichever runs with both a playlist and a service.
     */
    private int autoPlayTrack;
    /**
     * Single toast reused for repeat-mode messages, so a new message replaces the text on screen
     * instead of queueing another toast.
     */
    private Toast toast;

    private int pendingFlagsA;
    private int pendingFlagsB;
    /**
     * Toolbar primary color from the swatch callback. It is left unchanged when the swatch reports
     * -1.
     */
    private int toolbarColor;
    /**
     * True between onServiceConnected and either unbinding in onStop or a disconnect.
     */
    private boolean serviceBound;
    /**
     * Set before bindService is called so that a second onStart or playTrack does not bind again
     * while a bind is pending. onStop clears it together with serviceBound.
     */
    private boolean serviceStartRequested;

    /**
     * The three sound actions start enabled. They decide both which context-menu entries are added
     * and whether their group ids are acted on.
     */
    private boolean showRingtoneAction;
    private boolean showNotificationAction;
    private boolean showAlarmAction;
    /**
     * The share row action starts disabled, so its context-menu entry is not added and group 4
     * does nothing unless this becomes true.
     */
    private boolean showShareAction;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the menu. It starts false, so
     * the item is removed.
     */
    private boolean showShareMenuItem;

    /**
     * Visibility phase of the blinking time display, flipped on each blinkScheduler run.
     */
    private boolean timeBlinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity. Task callbacks use it to remove and show dialogs on that thread.
     */
    private final Handler handler;

    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation.
     */
    private String statusText;
    /**
     * Sound type of a pending set-sound request (1 ringtone, 2 notification, 3 alarm), kept across
     * the settings-screen and permission round trips. -1 means nothing is pending.
     */
    private int pendingRequestCode;
    /**
     * Playlist row for the pending set-sound request, or -1. It is always set and cleared together
     * with pendingRequestCode.
     */
    private int pendingTrackPosition;
    /**
     * Theme color, -1 until onCreate resolves it from ThemeHelper.
     */
    int themeColor;

    /** check for parent only once during application execution */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
    * Constructor sets initial field values.
    */

    public Audio453869()
    {
        // Default player type for the window before onStart reads the stored preference.
        playerType = PlayerType.STREAM;
        toast = null;
        pendingFlagsA = -536870913;
        pendingFlagsB = -536870913;
        serviceBound = false;
        serviceStartRequested = false;
        showRingtoneAction = true;
        showNotificationAction = true;
        showAlarmAction = true;
        showShareAction = false;
        showShareMenuItem = false;
        timeBlinkVisible = false;
        handler = new Handler();
        // The -1 values act as "unknown" or "none" markers that later code tests against before
        // using these fields.
        displayRotation = -1;
        autoPlayTrack = -1;
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
        themeColor = -1;
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#setContentView()
    */

    @Override
    protected void setContentView()
    {
        // Inflates the layout whose recycler, track_title, seekbar, time_current and
        // contentAdLayout views are looked up later by id.
        setContentView(R.layout.audio_main);
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#isToolbarEnabled()
    */

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#onToolbarSwatchReady(int, int)
    */

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        // -1 means the swatch has no color, so the earlier toolbarColor is kept.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
        }
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#getHandleCustomWindowColor()
    */

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#isDetailActivity()
    */

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#getActivityTitleForAnalytics()
    */

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The activity title string also serves as the screen name for analytics.
        return getString(R.string.Audio453869_activity_title);
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#getActivityTypeForAnalytics()
    */

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The same "Soundboard" literal is the category passed to Analytics.logEvent throughout
        // this class.
        return "Soundboard";
    }

    /**
    * Returns the analytics event name of this activity type.
    */

    private static String getAnalyticsEventName()
    {
        // Lower-cases the type and appends a suffix: "Soundboard" becomes "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#getParentClassNamesArray()
    */

    @Override
    public String[] getParentClassNamesArray()
    {
        // Resource array of class names handed to the base class for its parent lookups.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#isParentReachable()
    */

    @Override
    protected boolean isParentReachable()
    {
        // Uses the static checker shared by all instances, so the result of the check is held for
        // the life of the process.
        return parentChecker.isReachable(this, "material");
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#onCreate(android.os.Bundle)
    */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which uses it to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio453869_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while the field still holds the -1 marker from the constructor.
        if (themeColor == -1)
        {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // Becomes true when a track-info lookup was in flight before recreation. The playlist is
        // then loaded with a max age of 0.
        boolean loadPlaylistFromAppOrNetwork = false;

        /** grab previous instance settings, if any */
        if (savedInstanceState != null)
        {
            // Restores the track-info dialog and lookup state saved by onSaveInstanceState under
            // the same keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A lookup that was interrupted by recreation forces a fresh playlist load below.
            if (pendingTrackItem != null)
            {
                loadPlaylistFromAppOrNetwork = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the scroll offset was not saved, which happens when the dialog
            // was not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back into the title view after recreation.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            /**
            * true if refresh action button should be animating
            */
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restores whether the refresh item belongs in the menu. onCreateOptionsMenu reads it
            // when the menu is built.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            /** true if playlist is expandable */
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /** check for auto-play extras, if any */
        final Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is missing, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Clears any auto-play request so that only this launch's state decides what plays.
        autoPlayPending = false;

        /** load playlist by service, if needed */
        if (!Audio453869_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Runs only when the manager is not already loading or expanding for an earlier
            // instance. It checks the track types and files arrays to decide between manager-built
            // and locally built playlists.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio453869_track_types, R.array.Audio453869_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The argument is the maximum age in ms passed to the manager. It is 0 when the
                // track-info dialog is showing or a lookup is pending, otherwise 86400000 ms,
                // which is 24 hours (24 × 60 × 60 × 1000).
                loadPlaylist(showingTrackInfo || loadPlaylistFromAppOrNetwork ? 0L : 86400000L);
            }

            /**
            * local playlist; no refresh action needed
            */
            else
            {
                // Builds the playlist synchronously from the resource arrays. It uses the same
                // fixed id as expandPlaylist, so both paths describe one logical playlist.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio453869/playlist_54";

                final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio453869_track_files,
                R.array.Audio453869_track_titles, R.array.Audio453869_track_descriptions, R.array.Audio453869_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = this.getClass().getName();

                // refreshList shows the new playlist and may auto-play a requested track if the
                // service is already bound.
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        /** playlist load or expand in progress from earlier instance; show refresh action */
        else
        {
            // On a fresh start while the manager is still busy from an earlier instance, the flags
            // are recomputed from the resources. After recreation, the values restored above are
            // kept instead.
            if (savedInstanceState == null)
            {
                /**
                * show refresh action button if playlist is expandable
                */
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio453869_track_types,
                R.array.Audio453869_track_files);
            }

            /**
            * keep Refresh action button going
            */
            if (Audio453869_PlaylistManager.isExpanding(this))
            {
                // Keeps the refresh animation going, or queues it if the menu has not been built
                // yet.
                showRefreshAction();
            }
        }

        /** media volume changes system volume */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner ad into the content ad container. onDelayedAdLoad repeats this later.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Records the rotation at creation for the onPause comparison.
            displayRotation = display.getRotation();
        }
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#onSaveInstanceState(android.os.Bundle)
    */

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is in flight, so the restored activity knows to resume it and
        // reload the playlist.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Written every time, including null, so the restored value matches the current one.
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        /** if track info is showing, save scroll position of description */
        if (showingTrackInfo && trackInfoView != null)
        {
            // Reads the live scroll offset from the dialog view. When the dialog is not showing,
            // the key is left out and onCreate falls back to 0.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        /** whether Refresh action view is animating */
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        // Both refresh flags are saved so the recreated menu shows the refresh item in the same
        // state.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        /** save currently playing track info */
        outState.putString("StatusText", statusText);
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#onCreateOptionsMenu(android.view.Menu)
    */

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater menuInflater = getMenuInflater();

        // The menu resource holds every possible item. Those not wanted are removed below rather
        // than added.
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // With the flag set, the share item is forced onto the toolbar with its icon. Otherwise it
        // is removed from the menu.
        if (showShareMenuItem)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Keeps the refresh item so that showRefreshAction and hideRefreshAction can expand
            // and collapse it later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            /**
            * refresh is still in progress, so show animation
            */
            if (progressWhenReady)
            {
                // Replays a refresh animation requested before the menu existed.
                showRefreshAction();
            }
        }

        /** no refresh is needed */
        else
        {
            // Cleared so that showRefreshAction only records the request in progressWhenReady
            // instead of touching a removed item.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class for its own menu handling.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#onDelayedAdLoad()
    */

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Repeats the banner load when the base class triggers a delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#onPrepareOptionsMenu(android.view.Menu)
    */

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the repeat submenu entry that matches the current mode. ONE_TRACK maps to
        // repeat_mode_single, ALL_TRACKS to repeat_mode_all, and OFF or any other value keeps
        // repeat_mode_off. For example, a stored ALL_TRACKS preference checks repeat_mode_all.
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            final SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                final Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                final MenuItem modeItem = submenu.findItem(menuItemId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#onOptionsItemSelected(android.view.MenuItem)
    */

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Stays false for unhandled ids, so the base class gets them through the final return.
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Builds share text in three steps. If the service is active, it uses the
                // service's now-playing title, unless that is empty or equals the no_track string,
                // followed by a space and the URI when the current item is remote. Otherwise, if
                // the playlist has a current track, buildNowPlayingText formats it.
                final String nowPlaying;
                String summary = "";

                /** send text about now playing audio, if any */
                if (audioService != null && audioService.isActive())
                {
                    final String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        summary = getString(R.string.listening_to, title);
                    }

                    final AudioItem nowPlayingItem = audioService.getCurrentItem();

                    if (nowPlayingItem != null && nowPlayingItem.isRemote())
                    {
                        if (summary.length() > 0)
                        {
                            summary += " ";
                        }

                        summary += nowPlayingItem.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // A current index of -1 means no current track, so this branch is skipped and
                    // the fallback text is used.
                    summary = buildNowPlayingText(playlist.getCurrentItem());
                }

                /**
                * (if no now playing audio title, recommend app)
                */
                nowPlaying = summary.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor)) : summary;

                // Sends the text as a plain-text ACTION_SEND intent. When no track text exists,
                // the listening_to string is filled with the theme name instead.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                result = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // This item only shows a message and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;
            }

            case R.id.refresh:
            {
                /** save current row position */
                saveListPosition();
                // The scroll position is saved first so that restoreListPosition can return to it
                // once the expanded playlist replaces the list. expandPlaylist also starts the
                // refresh animation.
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio453869");

                result = true;
                break;
            }

            case R.id.stop:
            {
                // With no bound service there is nothing to stop, but the item still counts as
                // handled.
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat changes need a loaded playlist. Without one, result stays false and the
                // item goes to the base class. No toast is shown from the menu.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    result = true;
                }

                break;
            }
        }

        // Any item not handled here falls through to the base class.
        return result || super.onOptionsItemSelected(item);
    }

    /*
    * (non-Javadoc)
    *
    * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
    */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        /** returning from the write settings screen */
        if (requestCode == 50)
        {
            // Returning from the system write-settings screen opened by startWriteSettingsFlow
            // with request code 50. If writing is now allowed, the remembered type and row move on
            // to the storage-permission step. If not, the pending request is dropped.
            if (canWriteSettings())
            {
                // Both values must still be set. A cancel elsewhere may have reset them to -1.
                if (pendingRequestCode != -1 && pendingTrackPosition != -1)
                {
                    startSetSoundFlow(pendingRequestCode, pendingTrackPosition);
                }
            }

            else
            {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        // Passed on for every request code, including 50, so the base class still sees the result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
    * (non-Javadoc)
    *
    * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
    */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound types that startSetSoundFlow passes to
        // requestPermissions, and each maps to its RingtoneManager type. An empty grantResults
        // array, as when the request is interrupted, is treated as a denial.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                // Codes other than 1 to 3 go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, including the codes handled by the
        // base class.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#onCreateDialog(int)
    */

    @Override
    protected Dialog onCreateDialog(final int dialogId)
    {
        // Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is
        // fetched. Other ids go to the base class.
        Dialog dialog = null;

        /**
        * Soundboard track info dialogs
        */
        switch (dialogId)
        {
            case 2:
            {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);

                builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both ways of closing the dialog clear the flag, so a recreated activity
                        // does not show it again.
                        showingTrackInfo = false;
                    }
                })

                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();

                break;
            }

            case 3:
            {
                // Indeterminate, because the fetch reports no progress.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the task and drops the pending
                        // item so a later save does not resume it. removeDialog makes the next
                        // showDialog(3) build and prepare a new dialog. Nothing happens if no task
                        // is running.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
            {
                // Other dialog ids go to the base class.
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#onPrepareDialog(int, android.app.Dialog)
    */

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // onPrepareDialog runs before each showDialog, so the code below runs every time a dialog
        // is shown, not only when it is created.
        super.onPrepareDialog(dialogId, dialog);

        /**
        * Soundboard dialogs
        */
        switch (dialogId)
        {
            case 2:
            {
                // Leaves the view untouched when the dialog is not meant to be showing or has no
                // inflated view.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                // An empty or missing title shows the track_has_no_title string instead.
                final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional field shows its heading, divider and text together, or hides all
                // three with GONE so no blank row or stray divider is left. The album, year,
                // stream and description blocks below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artist != null)
                    {
                        artist.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                // Same show-or-hide rule for the album field.
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (album != null)
                    {
                        album.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                // Same show-or-hide rule for the year field.
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (year != null)
                    {
                        year.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                // Same rule for the stream statistics block built in showTrackInfo. It is empty
                // for anything that is not a live stream.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcast != null)
                    {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                // Same rule for the description, which also restores the saved scroll offset.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        /**
                        * when description becomes visible, scroll to saved position
                        */

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout has measured the new text.
                        // Called right away, ScrollView would clamp the offset against content it
                        // has not measured yet.
                        if (scrollView != null)
                        {
                            /** scroll to saved position */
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
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (description != null)
                    {
                        description.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case 3:
            {
                // Preparing dialog 3 is what starts the lookup, so each showDialog(3) begins a new
                // fetch for the pending item.
                if (pendingTrackItem != null)
                {
                    /** getting track info... */
                    final AudioItem trackInfoItem = pendingTrackItem;

                    // For a live stream, a URI equal to lastErrorHtml (or a null URI) gets its
                    // info shown at once with an empty result. Any other URI starts a
                    // StreamInfoTask with a download listener for that item.
                    if (trackInfoItem.type.isLiveStream())
                    {
                        final boolean newError = isNewErrorHtml(trackInfoItem.uri);

                        if (!newError)
                        {
                            showTrackInfo(trackInfoItem, DownloadResult.empty());
                        }

                        /** try again */
                        else
                        {
                            pendingTrackItem = trackInfoItem;
                            final Downloader.DownloadListener listener = new Audio453869TrackDownloadListener(this, trackInfoItem);

                            final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {trackInfoItem.uri});
                        }

                        break;
                    }

                    pendingTrackItem = trackInfoItem;
                    // Tracks that are not live streams report through a track-info callback bound
                    // to this item.
                    final TrackInfoCallback listener = new Audio453869TrackInfoLoadedCallback(this, trackInfoItem);

                    /** asset local files and Internet-hosted URLs have separate tasks */
                    if (trackInfoItem.isAsset())
                    {
                        // Tracks stored as assets are read through a file descriptor, and other
                        // tracks through their URI.
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;

                        try
                        {
                            String trackInfoFilename = trackInfoItem.uri;

                            // Prefixes the playlist folder when one is set. For example, folder
                            // "sounds" and URI "a.mp3" open "sounds/a.mp3". This reads
                            // playlist.folder, so a playlist must be loaded here.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                            {
                                trackInfoFilename = folder + '/' + trackInfoFilename;
                            }

                            // openFd throws IOException when the asset cannot be opened, which is
                            // handled by the catch below.
                            final AssetFileDescriptor afd = getAssets().openFd(trackInfoFilename);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        }

                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // On failure the lookup state is cleared and the dialog removal is
                            // posted, so it runs after the current showDialog call has returned.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }

                                });
                            }
                        }
                    }

                    else
                    {
                        // A remote track is fetched by URI with its own task type.
                        final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {trackInfoItem.uri});
                    }
                }

                /** no pending track item */
                else
                {
                    // Nothing to fetch, for example after recreation with no pending item, so the
                    // progress dialog is removed once the current show completes.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
    * @param trackInfoItem currently selected AudioItem
    * @param streaminfo stream info of a live item; none or null otherwise
    */
    void showTrackInfo(final AudioItem trackInfoItem, final DownloadResult streaminfo)
    {
        // Task callbacks call this method. The lookup state is cleared at once, and the dialog
        // work is posted to the handler's thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Closes the progress dialog before the fields for dialog 2 are filled.
                    removeDialog(3);

                    final String property = System.getProperty("line.separator");

                    String info = "";
                    // Stream statistics are used only for a real result. The empty result is
                    // compared by identity with DownloadResult.empty().
                    if (streaminfo != null && streaminfo != DownloadResult.empty())
                    {
                        // With a song title, the track title is followed by two line breaks and
                        // the song. For example, "Radio" and "Song" give "Radio", a blank line,
                        // then "Song".
                        if (streaminfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = trackInfoItem.title + property + property
                            + streaminfo.getSongTitle();
                        }

                        else
                        {
                            trackInfoTitle = trackInfoItem.title;
                        }

                        // Five lines: online or offline status, current and unique
                        // listeners, peak listeners, max listeners, then bitrate.
                        info +=
                        getString(streaminfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
                        + getString(R.string.metadata_current_listeners, Integer.valueOf(streaminfo.currentListeners), Integer.valueOf(streaminfo.uniqueListeners)) + property
                        + getString(R.string.metadata_peak_listeners, Integer.valueOf(streaminfo.peakListeners)) + property
                        + getString(R.string.metadata_max_listeners, Integer.valueOf(streaminfo.maxListeners)) + property
                        + getString(R.string.metadata_bitrate, Integer.valueOf(streaminfo.bitrate));
                    }

                    else
                    {
                        trackInfoTitle = trackInfoItem.title;
                    }

                    // The stream block is the five-line text or empty. Artist, album and year are
                    // blanked so their rows are hidden.
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfoItem.description;
                    // A new item always opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies the fields above into
                    // the dialog's views.
                    showDialog(2);
                    isNewErrorHtml(trackInfoItem.uri);
                }
            });
        }
    }

    /**
    * Returns true if the given text differs from the last error HTML.
    */

    private boolean isNewErrorHtml(final String html)
    {
        // A null argument gives false. For example, with lastErrorHtml null and a URI "x" the
        // result is true, and with both equal it is false.
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoViews()
    {
        removeDialog(2);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /*
    * (non-Javadoc)
    *
    * @see android.app.Activity#onStart()
    */

    @Override
    public void onStart()
    {
        super.onStart();

        // Reloads the player type each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        /** audio service should auto-start */
        if (!serviceBound && !serviceStartRequested)
        {
            // The flag is set before binding so that repeat calls do nothing until onStop clears
            // it. BIND_AUTO_CREATE creates the service if it is not running, and the result
            // arrives in audioServiceConnection.
            serviceStartRequested = true;
            final Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);

            // Player type 1 is the value this class sends for every play, pause and stop request.
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        /** register local broadcast receivers if not already receiving */

        if (audioServiceReceiver == null)
        {
            // State, now-playing text, position, track and error broadcasts from the audio service
            // go to AudioServiceReceiver. LocalBroadcastManager delivers only within this app's
            // process.
            final IntentFilter pff = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            pff.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            pff.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            pff.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            pff.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            pff.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, pff);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Success and error results from SetRingtoneService.
            final IntentFilter pff = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            pff.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            pff.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, pff);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Every playlist-manager outcome is routed to PlaylistManagerReceiver.
            final IntentFilter pff = new IntentFilter("com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pff.addAction("com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pff.addAction("com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pff.addAction("com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pff.addAction("com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.broadcast.ERROR");
            pff.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, pff);
            }
        }
    }

    /*
    * (non-Javadoc)
    *
    * @see android.app.Activity#onResume()
    */

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /*
    * (non-Javadoc)
    *
    * @see android.app.Activity#onPause()
    */

    @Override
    public void onPause()
    {
        super.onPause();

        /**
        * stop audio unless the display has been rotated
        */

        if (audioService != null && audioService.isPlaying())
        {
            // Stops playback when the screen is left while audio plays, unless the rotation has
            // changed since onCreate, which is taken as a recreation. For example, created at
            // rotation 0 and paused at rotation 1 keeps playing.
            final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                final int currentRotation = display.getRotation();

                if (displayRotation == currentRotation)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        /** save current row position */
        saveListPosition();

        // Reset here, so that an onDestroy not preceded by a retain call stops the audio.
        retainingInstance = false;
    }

    /*
    * (non-Javadoc)
    *
    * @see android.app.Activity#onRestart()
    */

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-built playlists are reloaded on return. EXPANDED status expands again,
        // SAVED loads the saved file with a 24-hour max age, and any other status does nothing.
        if (playlistExpandable)
        {
            // Refreshes the ads when returning to this screen.
            AdManager.refresh();

            final PlaylistStatus status = Audio453869_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }

            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding, so requests do not
        // overlap.
        if (playlistExpandable && !Audio453869_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        /** stop any sync in progress */
        if (cacheSyncTask != null)
        {
            // Cancelling interrupts the background loop, which checks isCancelled on each row, and
            // onPostExecute skips its update.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Unbinding also clears serviceStartRequested so the next onStart binds again. The
            // audioService reference itself stays until onDestroy.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        /**
        * unregister local receivers
        */
        if (audioServiceReceiver != null)
        {
            // Receivers are unregistered and set to null, so onStart registers new ones.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressWhenReady, so a stale animation request is not replayed.
        hideRefreshAction();
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#onDestroy()
    */

    @Override
    public void onDestroy()
    {
        /** retainingInstance set to true handles orientation change */
        if (audioService != null && !retainingInstance)
        {
            // Stops audio that is still playing unless this destroy is part of a configuration
            // change, as marked by retainingInstance.
            if (audioService.isPlaying())
            {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }

        // The running lookup is cancelled so it does not report back to a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#onBackPressed()
    */

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /*
    * (non-Javadoc)
    *
    * @see android.app.Activity#onUserLeaveHint()
    */

    @Override
    protected void onUserLeaveHint()
    {
        // Called when the user chooses to leave the screen, for example by pressing Home. Playing
        // audio is stopped unless the instance is being retained.
        if (audioService != null)
        {
            /**
            * if instance not being retained during orientation change, stop audio
            * when user leaves the activity
            */
            if (!retainingInstance)
            {
                if (audioService.isPlaying())
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }
    }

    /**
    * This is called so that onDestroy() knows not to stop the music.
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#onRetainCustomNonConfigurationInstance()
    */

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set before super so onDestroy, which follows during a configuration change, keeps the
        // music playing.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.AndromoActivity#onRestoreInstanceState(android.os.Bundle)
    */

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
    * Handles clicks on the transport and mode buttons.
    *
    * @see android.view.View.OnClickListener#onClick(android.view.View)
    */

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            final Intent serviceAction;
            final int id = view.getId();

            // Play hands this playlist to the service and asks it to play the current index. The
            // index is 0 without a playlist and -1 when the playlist has no current track.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 1;

                    serviceAction = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceAction.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
                    serviceAction.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(serviceAction);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio453869");
                }
            }

            else if (id == R.id.pause)
            {
                // Pause and stop are plain service actions with no track index.
                if (audioService != null)
                {
                    serviceAction = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceAction);
                }
            }

            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    serviceAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceAction);
                }
            }

            else if (id == R.id.prev)
            {
                // When the service plays this playlist, it moves to the previous track. Otherwise
                // only the playlist's own index moves and the list is redrawn. Without a playlist,
                // an error toast is shown.
                if (isPlayingPlaylist())
                {
                    serviceAction = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceAction);
                }

                else if (playlist != null)
                {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next)
            {
                // Same three-way choice as prev, moving forward with a MANUAL advance reason.
                if (isPlayingPlaylist())
                {
                    serviceAction = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceAction);
                }

                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else
                {
                    final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }

            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                // For example, a press while ONE_TRACK switches to ALL_TRACKS and shows
                // repeating_all_songs.
                final Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called when a user selects an item from the context menu.
     */

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        /** the context menu item returns the position of this item in the list */
        final int itemId = item.getItemId();

        // Row menus put the row position in the item id. An id of -1 did not come from them, so
        // the base class handles it.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        // The group id chooses the action. Groups 1 to 4 match the entries added in
        // onCreateItemContextMenu.
        final int groupId = item.getGroupId();

        switch (groupId)
        {
            /**
            * set track as ringtone
            */
            case 1:
            {
                // Sound actions go straight to the storage-permission step when system settings
                // can be written. Otherwise they ask for write-settings access first. Either path
                // remembers the group number as the sound type and the row.
                if (showRingtoneAction)
                {
                    if (canWriteSettings())
                    {
                        startSetSoundFlow(1, itemId);
                    }

                    else
                    {
                        startWriteSettingsFlow(1, itemId);
                    }
                }
                break;
            }

            /**
            * set track as notification sound
            */
            case 2:
            {
                if (showNotificationAction)
                {
                    if (canWriteSettings())
                    {
                        startSetSoundFlow(2, itemId);
                    }

                    else
                    {
                        startWriteSettingsFlow(2, itemId);
                    }
                }
                break;
            }

            /**
            * set track as alarm sound
            */
            case 3:
            {
                if (showAlarmAction)
                {
                    if (canWriteSettings())
                    {
                        startSetSoundFlow(3, itemId);
                    }

                    else
                    {
                        startWriteSettingsFlow(3, itemId);
                    }
                }
                break;
            }

            /**
            * share now playing text
            */
            case 4:
            {
                // Shares text for the selected row, not the track now playing. A missing item or
                // playlist shows an error toast instead.
                if (showShareAction)
                {
                    final String nowPlaying;
                    String summary = "";
                    final Intent intent;

                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            summary = buildNowPlayingText(audioItem);

                            /**
                            * (if no now playing audio title, recommend app)
                            */
                            nowPlaying = summary.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor)) : summary;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }

                        else
                        {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    else
                    {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            /**
            * Show track info
            */
            case 6:
            {
                // Sets the pending item, then showDialog(3) runs onPrepareDialog, which starts the
                // fetch.
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        /**
                        * onPrepareDialog() starts the task that gets the track info
                        */
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            /**
            * play track index from list
            */
            case 14:
            // Groups 14 and 15 both play the selected row and log a play event.
            case 15:
            {
                playTrack(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio453869");
                break;
            }

            /**
            * download track and play it when downloaded
            */
            case 11:
            {
                // Download then play, only for cacheable tracks that are not live streams. Other
                // rows are ignored silently.
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code from IdGenerator so it is
                        // not merged with an earlier one built from an equal intent.
                        final int requestCode = IdGenerator.nextId();

                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;

                        // A PLAY intent for the track, wrapped below as the autoplay intent handed
                        // to the cache service.
                        final Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);

                        serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemId);
                        serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

                        if (currentPlaylist != null)
                        {
                            serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // The manager prefix and a wrapped LOAD intent for the saved playlist file
                        // travel with the play request.
                        serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio453869_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        }

                        /** pass along request to load the playlist */
                        final Intent loadIntent = Audio453869_PlaylistManager.createLoadIntent(this, "Audio453869_playlist.json");
                        serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                        if (autoplayIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with the autoplay flags starts AudioCacheService.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            }

                            else
                            {
                                final Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio453869");
                        }

                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            /**
            * pause audio
            */
            case 16:
            {
                // Pause acts only when the service plays this playlist and the row is playable,
                // and turns auto-play off first.
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }

            /**
            * stop audio
            */
            case 17:
            {
                // Stop has the same guard as pause.
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }

            /**
            * reset progress: restart current track, or reset progress of any other track
            */
            case 18:
            {
                // For the playing playlist the service seeks to 0 and the row's cache progress
                // resets. For any other track only the cache progress resets, which needs a bound
                // cache service. The list is redrawn only when something changed.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                    {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setCacheProgress(playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    }

                    else if (cacheService != null)
                    {
                        cacheService.setCacheProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            /**
            * delete downloaded file for track index from list
            */
            case 19:
            {
                // Deletes the row's cached file, through the bound service or a DELETE intent when
                // unbound.
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            final Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }

                        else
                        {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }

                break;
            }

            /**
            * download track index from list
            */
            case 12:
            {
                // Downloads without auto-play, with the same cacheable and non-live rule as group
                // 11.
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            final Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);

                            startService(intent);
                        }

                        else
                        {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }

                break;
            }

            /**
            * cancel download of track index from list
            */
            case 13:
            {
                // Cancel needs a bound cache service. No intent fallback exists for it.
                if (playlist != null && cacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            default:
            {
                // Unknown groups go to the base class. Every group handled above returns true,
                // even when its enable flag kept it from acting.
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /*
    * (non-Javadoc)
    *
    * @see com.dranenix.voicesofmlbb.PlaylistAdapter.ItemClickListener#onItemClick(int)
    */

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio453869");
    }

    /**
    * Populates the context menu when tap-and-hold occurs on playlist track,
    * which is an PlaylistAdapter.ContextMenuListener
    */

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds entries only for a valid row. The header uses the track title, or a generic title
        // if the item is missing.
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
            }

            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Entry group ids 1 to 4 are the cases handled in onContextItemSelected, and each
            // entry's item id is the row position. The ringtone entry is added only on devices
            // with telephony.
            if (showRingtoneAction && isPhoneDevice())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationAction)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmAction)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareAction)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
    * Sets the repeat mode for the audio service and also saves it in the preferences.
    */

    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMsg)
    {
        // The mode is applied to the service, to this playlist and to the preferences, so
        // getRepeatMode returns it at once.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        /** immediately save setting */
        final SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);

        // The enum name is stored under REPEAT_MODE, where loadRepeatModePref reads it. commit
        // writes synchronously.
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            // The toast is created once with empty text. Later calls only replace its text and
            // show it.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
    * Shows a confirmation dialog with OK and Cancel buttons.
    */

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
    final DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers back presses and taps outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
    * A text view that tracks the title of the track that is now playing.
    *
    * @param title cannot be null
    */

    private void setTrackTitle(final String title)
    {
        // Stored first so onSaveInstanceState keeps the text even if the view is not found.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
    * Called when user clicks to play a track from the playlist.
    */

    private void playTrack(final int position)
    {
        if (playlist != null)
        {
            // The playlist's current index moves first, so the service receives a playlist already
            // pointing at this track.
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter. With no item or no bound service, only the index
        // change above takes effect.
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (audioItem == null || audioService == null)
        {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        // Auto-play is turned off and the track index travels in the play intent.
        audioService.setAutoPlay(false);

        final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
        startService(serviceIntent);

        // Forces a fresh lookup of the title view on the next setTrackTitle.
        trackTitleView = null;

        // Binds with the same intent if the service is not bound yet, and sets the request flag so
        // onStart does not bind twice.
        if (!serviceBound)
        {
            serviceStartRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
    * Sets the selected track as ringtone, notification or alarm sound.
    *
    * @param position track index in the playlist
    * @param type RingtoneManager sound type
    */

    private void setTrackAsSound(final int position, final int type)
    {
        // Checks run in order: external storage mounted, playlist present, valid row, not a live
        // stream, and for a ringtone a device with telephony. Each failure shows its own toast and
        // returns.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                final AudioItem audioItem;

                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }

                else
                {
                    audioItem = null;
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type. Its result comes back as a broadcast to SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
        Toast.LENGTH_LONG).show();
    }

    /**
    * Returns the display name of a RingtoneManager sound type.
    */

    private String getSoundTypeName(final int type)
    {
        final int resId;

        // The alarm type is handled first. Ringtone and notification map to their strings, and any
        // other value throws, for example 0 gives "Invalid type: 0".
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                {
                    resId = R.string.ringtone;
                    break;
                }

                case RingtoneManager.TYPE_NOTIFICATION:
                {
                    resId = R.string.notification_sound;
                    break;
                }

                default:
                {
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
                }
            }
        }

        else
        {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    /**
    * Starts the refresh animation of the refresh action.
    */

    private void showRefreshAction()
    {
        // With the menu item present, its action view is expanded now and the queued request is
        // cleared. Otherwise the request waits in progressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }

        /**
        * screen not yet rendered; capture value until action can be positioned
        */
        else
        {
            progressWhenReady = true;
        }
    }

    /**
    * Stops the refresh animation of the refresh action.
    */

    private void hideRefreshAction()
    {
        // The flag is reset even when no item exists, so a queued animation is dropped.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        /** reset refresh progress flag */
        progressWhenReady = false;
    }

    /**
    * Sets the track as a sound once the storage permission is granted, asking for it if needed.
    */

    void startSetSoundFlow(final int type, final int position)
    {
        // Remembered first because the permission dialogs below reply asynchronously.
        pendingRequestCode = type;
        pendingTrackPosition = position;

        /** user has already granted permission */
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // Permission already granted: the type code is mapped to its RingtoneManager type and
            // run now, then the pending state is cleared. Codes other than 1 to 3 do nothing.
            switch (pendingRequestCode)
            {
                case 2:
                {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }

                case 1:
                {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                default:
                {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }

        /** explain why the permission is needed, then ask */
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // Explains the need first. OK requests the permission with the pending code as request
            // code, read when the button is clicked, so onRequestPermissionsResult can map it
            // back. Negative or cancel drops the request.
            final String title = getString(R.string.file_save_permission_request);
            final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            ActivityCompat.requestPermissions(Audio453869.this, new String[]
                            {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                            break;
                        }
                    }
                }
            };

            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
            };

            showConfirmDialog(title, okListener, cancelListener);
        }

        /** otherwise, ask for permission */
        else
        {
            // Requests directly with the type as request code. The answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]
            {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
    }

    /**
    * Asks the user to allow changing system settings.
    */

    void startWriteSettingsFlow(final int type, final int position)
    {
        // Remembered so onActivityResult can continue with the same type and row once the settings
        // screen returns.
        pendingRequestCode = type;
        pendingTrackPosition = position;

        final String title = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system screen for this package with request code 50, the code
                        // onActivityResult checks.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(intent, 50);

                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };

        showConfirmDialog(title, okListener, cancelListener);
    }

    /**
    * Asks the playlist manager to load the saved playlist.
    *
    * @param maxAge maximum age of the saved playlist in milliseconds
    */

    private void loadPlaylist(final long maxAge)
    {
        // The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
        // NOT_LOADED leads to an expand.
        final Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.action.LOAD", null, this,
        Audio453869_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio453869_playlist.json");
        // Max age in milliseconds, for example 86400000 for one day or 0 as used by onCreate.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
    * Asks the playlist manager to expand the playlist from the track resources.
    */

    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio453869_PlaylistManager.class);

        // An empty playlist carrying only the id, source and modes is placed in the manager's
        // shared slot. The intent then passes the resource ids of the track arrays.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio453869/playlist_54";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio453869_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453869_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453869_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453869_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453869_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio453869_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh animation. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        showRefreshAction();
    }

    /**
    * Asks the playlist manager to save the current playlist.
    */

    private void savePlaylist()
    {
        final Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.action.SAVE", null, this,
        Audio453869_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio453869_playlist.json");
        // The playlist travels through the manager's static slot, which is set before the service
        // starts, since the intent carries only the filename.
        Audio453869_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
    * Hands a newly loaded playlist to the audio service, keeping the current track if it is the same playlist.
    */

    private void assignPlaylist(final Playlist newPlaylist)
    {
        // Does nothing without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // If the service holds a playlist that does not match this one, the service is
                // left alone unless that playlist is the same as the new one. In that case the
                // playing track's position is found in the new list.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is kept when it still points at the playing item.
                    // Otherwise the playing item is searched for by item, then by URI, giving -1
                    // when nothing plays. For example, a track moved from row 3 to row 5 leaves
                    // the new list at index 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }

                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Carries the service's playback state onto the new playlist before the service
                // receives it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
    * Shows the playlist in the list and plays a pending track, if any.
    */

    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once with this activity as click and context-menu listener. Later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio453869));
        }

        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        /** restore scroll position */
        restoreListPosition();

        /**
        * if music is paused or buffering, start playing the requested track
        */

        if (playlist != null && audioService != null)
        {
            // Restores the saved scroll row first. An auto-play request plays only when the
            // service is stopped, or paused on another playlist. The request is consumed either
            // way, so a service paused on this playlist keeps its track. With no service bound
            // yet, the request waits for onServiceConnected.
            if (autoPlayTrack >= 0)
            {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }

            else
            {
                // Without a track request, track 0 plays only when autoPlayPending is set.
                if (!autoPlayPending)
                {
                    return;
                }

                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
    * Returns the overall repeat mode, from the preferences, the playlist
    * or the audio service.
    */

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored preference wins. loadRepeatModePref falls back to OFF for a missing key and
        // returns null only without preferences, so the playlist and service are consulted only in
        // that case.
        Playlist.RepeatMode result = loadRepeatModePref();

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.repeatMode;
            }

            else if (audioService != null)
            {
                result = audioService.getRepeatMode();
            }

            else
            {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
    * Returns the overall shuffle mode, which is always SEQUENTIAL.
    */

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null)
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }

            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }

            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Reads the REPEAT_MODE name written by setRepeatMode, giving OFF when missing. A stored name
     * that is not a RepeatMode value makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            result = Playlist.RepeatMode.valueOf(prefs.getString(
            "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
    * Restores the scroll (row) position of the audio list.
    */

    private void restoreListPosition()
    {
        // Uses this activity's own preferences file. Row 0, the top of the list, is used when
        // nothing was saved.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
    * Saves the scroll (row) position of the audio list.
    */

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Saves the first fully visible row. For example, with row 4 half visible and row 5
            // fully visible, 5 is saved.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            /** no completely visible row */
            if (listIndex == -1)
            {
                // -1 means no row is fully visible, as with an empty list or a row taller than the
                // screen, and is stored as 0.
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
    * Returns true if the audio service plays this activity's playlist.
    */

    boolean isPlayingPlaylist()
    {
        // True only when both exist and the service's playlist counts as the same as this one.
        // Prev, next and the audio receiver rely on it.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
    * Returns true if this app may update system settings.
    */

    private boolean canWriteSettings()
    {
        // Before API 23 (M) there is no runtime check for writing system settings, so it is
        // treated as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
    * Returns true if the device has a phone or its phone type cannot be read.
    */

    private boolean isPhoneDevice()
    {
        // A missing telephony service counts as a phone. PHONE_TYPE_NONE, as on Wi-Fi-only
        // tablets, does not.
        final TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
    * Returns true if the external storage is mounted.
    */

    private static boolean isExternalStorageMounted()
    {
        // Compares with the literal value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
    * Builds a string to display describing the audio playing.
    *
    * @param audioItem may be null
    */

    private String buildNowPlayingText(final AudioItem audioItem)
    {
        // With a title, any artist, album and year are added in brackets. For example, title
        // "Hero" with artist "A" and album "B" gives "Hero (A, B)", and a remote item then adds a
        // space and its URI. Without a title the URI alone is used. The result is always passed
        // through listening_to, so a null item formats it with an empty argument.
        String summary = "";

        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
        {
            summary = audioItem.title;

            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;

            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear)
            {
                summary += " (";

                if (hasArtist)
                {
                    summary += artist;

                    if (hasAlbum)
                    {
                        summary += ", " + album;
                    }

                    if (hasYear)
                    {
                        summary += ", " + year;
                    }
                }

                else if (hasAlbum)
                {
                    summary += album;

                    if (hasYear)
                    {
                        summary += ", " + year;
                    }
                }

                else if (hasYear)
                {
                    summary += year;
                }

                summary += ")";
            }

            if (audioItem.isRemote())
            {
                if (summary.length() > 0)
                {
                    summary += " ";
                }

                summary += audioItem.uri;
            }
        }

        else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0)
        {
            summary = audioItem.uri;
        }

        return getString(R.string.listening_to, summary);
    }

    /**
    * The Runnable updates the track progress bar as music plays.
    */

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops quietly while no service is bound.
            if (audioService == null)
            {
                return;
            }

            // Runs only while the seek bar view is known. Clearing seekBar in onStop also ends the
            // repeating chain.
            if (seekBar != null)
            {
                final int position = audioService.getCurrentPosition();

                // A position of -1 means the service has none. The bar is still set to it, and the
                // timer shows "0:00".
                if (position != -1)
                {
                    /** update seek bar */
                    seekBar.setProgress(position);

                    /** update timer */
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }

                /**
                * no position
                */
                else
                {
                    seekBar.setProgress(position);

                    /** update timer */
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null)
                    {
                        currentTimeView.setText("0:00");
                    }
                }

                // Reschedules itself on the seek bar every 1000 ms, but only while audio is
                // playing, so a pause or stop ends the chain.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
    * Toggles the visibility of the current time display each time it runs.
    */

    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Alternates the current-time view between visible and invisible on each run. The
            // phase only changes while the view is known.
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }

                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    }
    );

    /**
    * This receiver is called from the audio service.
    */

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The audio service sends several kinds of broadcast. Each is handled in the branches
            // below, and the first match returns.
            final String action = intent.getAction();

            /**
            * ignore action if another playlist is playing
            */
            if (!isPlayingPlaylist())
            {
                // Broadcasts are ignored unless the bound service plays this activity's playlist,
                // which also covers an unbound service.
                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // A state change only redraws the rows so their play indicators follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position update finds the seek bar lazily, sets its maximum to the track
                // duration when the service is bound, and moves the bar and timer to
                // SEEK_POSITION, which defaults to 0.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);

                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);

                    /** update timer */
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }

                return;
            }

            // Now-playing text changes cause no update here.
            if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                return;
            }

            // The combined test is true only for the ERROR action. The error message then replaces
            // the track title, and TRACK_CHANGED passes through with no effect.
            if (!"com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)
            && "com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action))
            {
                final String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
    * This receiver is called from the audio cache service.
    */

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
    * This receiver is called from the set ringtone service.
    */

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
    * Connection to the audio cache service.
    */

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder obj)
        {
            // The service is taken from the binder's reference. The current cache file is set
            // before the per-activity cache file is merged into it.
            final ServiceBinder binder = (ServiceBinder) obj;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.mergeAndDelete("Audio453869_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname)
        {
            // Marks the cache connection as down and drops the playlist listener.
            cacheBound = false;
            playlistListener = null;
        }
    };

    /**
    * Connection to the audio service.
    */

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder obj)
        {
            // Marks the service bound before syncing playlists, so later calls see it as bound.
            final ServiceBinder binder = (ServiceBinder) obj;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            if (playlist != null && audioService != null)
            {
                final Playlist mgrPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that is the same as this one,
                // its instance is adopted, so the list and service share one current index and
                // state. A different non-empty playlist is left in place. An empty or missing one
                // is replaced by this playlist.
                if (mgrPlaylist != null && mgrPlaylist.size() != 0)
                {
                    /**
                    * use the playlist of the audio service if it is the same
                    */
                    if (playlist.isSamePlaylist(mgrPlaylist))
                    {
                        playlist = mgrPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(mgrPlaylist);
                        }
                    }
                }

                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                /**
                * if an audio item needs to auto-play
                */
                if (autoPlayTrack >= 0)
                {
                    // A pending track request wins over the generic auto-play of track 0, and both
                    // flags are consumed here.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname)
        {
            // Only the flag changes. The audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
    * A receiver called by the playlist manager service.
    */

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /*
        * (non-Javadoc)
        *
        * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
        * android.content.Intent)
        */

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each manager result action is matched in the branches below.
            final String action = intent.getAction();

            /**
            * playlist loaded
            */
            if ("com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service should receive the new playlist is computed before the swap:
                // the service must be bound and hold either no playlist or the same one as before.
                final boolean samePlaylist = audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap so the preference or earlier playlist values
                // carry over to the loaded playlist.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist managerPlaylist = Audio453869_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null)
                {
                    // The manager's playlist replaces the current one. It is then handed to the
                    // service, shown, and saved back.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    /** assign playlist to audio player service */
                    assignPlaylist(playlist);

                    /** show playlist to user */
                    refreshList();

                    savePlaylist();

                    if (samePlaylist)
                    {
                        // When the service was already on this playlist or had none, it is given
                        // the new instance regardless of the index logic in assignPlaylist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                return;
            }

            /**
            * playlist NOT loaded
            */
            if ("com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing valid was saved, so the playlist is built again from the resources.
                expandPlaylist();
                return;
            }

            /**
            * playlist expanded
            */
            if ("com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded case, except there is no save here, because the expand
                // request asked the manager to save. The refresh animation stops at the end.
                final boolean samePlaylist = audioService != null
                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist managerPlaylist = Audio453869_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    /** assign playlist to audio player service */
                    assignPlaylist(playlist);

                    /** show playlist to user */
                    refreshList();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                hideRefreshAction();

                return;
            }

            /**
            * error saving, loading, or expanding playlist
            */
            if (!"com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.dranenix.voicesofmlbb.Audio453869.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is converted with valueOf, so an unknown name throws. Only
                // ERROR_EXPANDING acts, stopping the refresh animation. A PLAYLIST_SAVED broadcast
                // does nothing.
                final String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    final PlaylistStatus playerStatus = PlaylistStatus.valueOf(status);
                    switch (playerStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
    * Syncs the cache state of the playlist tracks with the audio and cache services.
    */

    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Has no constructor, so this field must be set before execute. doInBackground reads the
         * activity's fields from a background thread.
         */
        Audio453869 activity;

        @Override
        protected Object doInBackground(Object... params)
        {
            boolean dirty = false;
            // Works only when both a playlist and a cache service exist. Otherwise it reports no
            // change.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // The cache preferences are read once per pass.
                final boolean keepAudioFiles = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                /** if audio service is bound, also check the track that is playing */
                if (activity.audioService != null)
                {
                    // With a service bound, the playing item is compared against each row. Another
                    // playlist yields the empty item, so no row matches it.
                    final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem playerItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        // Checked on every row so that cancelling in onStop ends the pass early.
                        if (isCancelled())
                        {
                            break;
                        }

                        /** a track in the music list */
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            final boolean isService = item.isSameAs(playerItem);

                            // Only tracks the cache knows about are reconciled. Tracks outside the
                            // cache can still get a playing state below.
                            if (activity.cacheService.isInCache(uri))
                            {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A track flagged as downloaded whose file is missing, or whose
                                // file may not be kept because keeping files is turned off, has
                                // the flag removed.
                                if (cacheItem.downloaded)
                                {
                                    boolean localExists = keepAudioFiles && activity.cacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    ? new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists() : false;

                                    /** if marked downloaded but file is gone, flip to false */
                                    if (!localExists)
                                    {
                                        activity.cacheService.markDownloaded(uri, false);
                                        dirty = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // The state says DOWNLOADED but the flag is off. The flag is
                                    // set if the file exists, otherwise the state becomes NONE.
                                    // Either way the row changes.
                                    final boolean localExists = keepAudioFiles && activity.cacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    ? new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists() : false;

                                    /** if file still exists, now set to true */
                                    if (localExists)
                                    {
                                        activity.cacheService.markDownloaded(uri, true);
                                    }

                                    /** otherwise, set state to none */
                                    else
                                    {
                                        activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                /** marked as queued, so if auto-download is turned on, proceed with download */
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading when auto-download is on, but
                                // only cacheable tracks that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }

                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING state left on any track other than
                                    // the service's current one becomes STOPPED.
                                    if (!samePlaylist || !isService)
                                    {
                                        activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service. A stopped service leaves it unchanged.
                            if (samePlaylist && isService)
                            {
                                if (activity.audioService.isPlaying() && activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.STREAMING);
                                    dirty = true;
                                }

                                else if (activity.audioService.isPlaying() && !activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.PLAYING);
                                    dirty = true;
                                }

                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }

                /** audio service is not bound, so only check the downloaded state */
                else
                {
                    // Without a service only the downloaded flag and state are reconciled, by the
                    // same rules as above. Play states are left alone.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        /** a track in the music list */
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;

                            if (activity.cacheService.isInCache(uri))
                            {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    final boolean localExists = keepAudioFiles && activity.cacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    ? new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists() : false;

                                    /** if marked downloaded but file is gone, get rid of flag */
                                    if (!localExists)
                                    {
                                        activity.cacheService.markDownloaded(uri, false);

                                        dirty = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    final boolean localExists = keepAudioFiles && activity.cacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    ? new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists() : false;

                                    /**
                                    * if file still exists, set flag
                                    */
                                    if (localExists)
                                    {
                                        activity.cacheService.markDownloaded(uri, true);
                                    }

                                    /**
                                    * otherwise, set state to none
                                    */
                                    else
                                    {
                                        activity.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            else
            {
                if (activity.playlist != null)
                {
                    final AudioCacheService service = activity.cacheService;
                }
            }

            // The boolean tells onPostExecute whether any row changed.
            return Boolean.valueOf(dirty);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // onPostExecute runs on the main thread. A cancelled pass skips the redraw.
            if (isCancelled())
            {
                return;
            }

            final boolean dirty = ((Boolean) result).booleanValue();
            // The list is redrawn only when something changed, and only while the recycler view
            // exists.
            if (dirty && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
