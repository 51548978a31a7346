/*
 * Shows a fixed soundboard playlist in a RecyclerView and drives playback by sending intents to a
 * bound audio service, which reports state, position and errors back through local broadcasts. The
 * playlist is either built at once from four resource arrays or, when those arrays are expandable,
 * loaded, expanded and saved by a separate playlist-manager service whose broadcasts replace the
 * playlist field and push it to the audio service. Each row's context menu offers ringtone,
 * notification and alarm sound, sharing, caching and track info. The sound actions pass through a
 * write-settings check and a storage-permission request, with the chosen group and row kept in
 * pendingGroup and pendingItemId across those round trips. Binding and receiver registration
 * happen in onStart and are undone in onStop, and playback is stopped when the user leaves unless
 * a configuration change is under way.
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

public class Audio269594 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Audio items context menu groups:
    private static final int CTX_GROUP_RINGTONE = 1;
    /**
     * Besides grouping menu entries, the ringtone, notification and alarm group ids double as
     * permission request codes, so onRequestPermissionsResult can map the request code straight
     * back to a RingtoneManager sound type.
     */
    private static final int CTX_GROUP_NOTIFICATION = 2;
    private static final int CTX_GROUP_ALARM = 3;
    private static final int CTX_GROUP_SHARE = 4;
    /**
     * onContextItemSelected treats every entry in this group the same way: instead of going
     * through the action switch it opens the track-info lookup for the row whose position is the
     * item id.
     */
    private static final int CTX_GROUP_GOTONEXT = 6;

    /**
     * onCreateItemContextMenu here adds only groups one to four; the item-level ids from here to
     * the delete-cache id are still dispatched by onContextItemSelected with the row position as
     * the menu item id.
     */
    private static final int CTX_GROUP_ITEM_PLAY = 11;
    private static final int CTX_GROUP_ITEM_CACHE = 12;
    private static final int CTX_GROUP_ITEM_CANCEL_CACHE = 13;
    private static final int CTX_GROUP_ITEM_START_PLAY = 14;
    private static final int CTX_GROUP_ITEM_PLAY_NEXT = 15;
    private static final int CTX_GROUP_ITEM_PLAY_PAUSE = 16;
    private static final int CTX_GROUP_ITEM_STOP = 17;
    private static final int CTX_GROUP_ITEM_RESET_CACHE_PROGRESS = 18;

    private static final int CTX_GROUP_ITEM_DELETE_CACHE = 19;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it differs
     * from the group ids one to three, which are the request codes used for the storage
     * permission.
     */
    private static final int REQUEST_CODE_REQUIRED_CHANGE_WRITE_SETTINGS = 50;

    /**
     * 86,400,000 ms is 24 hours; passed as the maximum age of the saved playlist file when loading
     * in onCreate and onRestart, while onCreate passes 0 instead when track info was showing or
     * pending.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;


    private static boolean autoSaveEnabled = true;

    /**
     * Static, so one reachability checker serves every instance of this activity;
     * isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * -1 means the theme colour has not been resolved yet; onCreate fills it once, and the share
     * actions use it to get a theme name when no track text is available.
     */
    int themeId = -1;

    /**
     * Set by audioConnection when binding completes and cleared in onDestroy; because binding
     * finishes asynchronously after onStart, most uses test it for null before sending intents.
     */
    private AudioService audioService;
    /**
     * When this is null the cache actions in onContextItemSelected fall back to starting the cache
     * service with a DOWNLOAD or DELETE intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * Cancelled and dropped in onStop so a running reconciliation does not outlive the started
     * state.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Either built in onCreate from the resource arrays or replaced by PlaylistManagerReceiver
     * when a load or expansion finishes; onServiceConnected may also swap in the service's own
     * instance of the same playlist.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * True when the track resources describe a list that the playlist manager must expand; it
     * enables saving in onStop and reloading in onRestart, and is kept across recreation in the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh animation was requested while no refresh menu item existed yet, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean refreshAnimating;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause; onDestroy
     * and onUserLeaveHint skip stopping playback while it is true.
     */
    private boolean configChanging;

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }

        // playTrack moves the playlist's current index and sends the play intent with this
        // position; the analytics event is logged even when playTrack found no item to play.
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269594");

    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The row position doubles as the menu item id for every entry added below, and
        // onContextItemSelected reads it back with getItemId; an invalid index therefore adds
        // nothing.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // A null item keeps a generic header so the menu still opens with a title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony; hasTelephony counts a device as capable when no
        // TelephonyManager is available, so only a reported PHONE_TYPE_NONE hides it.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(CTX_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(CTX_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(CTX_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(CTX_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Each branch returns after handling its control, so only one action runs per click.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // The service gets this playlist before the play intent, so the TRACK_INDEX extra
                // refers to our list; with no playlist the index sent is 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(startIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269594");

                }
                return;
            }

            if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop only forward an action intent; when the service is not bound
                    // yet the click does nothing.
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                return;
            }

            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                return;
            }

            if (id == R.id.prev) {
                // When the service already plays our list it moves to the previous track itself;
                // otherwise only the local current index moves and the adapter redraws so the
                // highlighted row follows.
                if (isPlayingOurPlaylist()) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if (id == R.id.next) {
                // Same split as for previous: the service advances when it plays our list,
                // otherwise the local list advances with a MANUAL reason and the rows are redrawn.
                if (isPlayingOurPlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    getString(R.string.audio_shuffle_is_off);
                }

                return;
            }

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing a
            // toast through setRepeatMode; for example a tap while in ALL_TRACKS sets OFF and
            // shows the repeat-is-off message.
            if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before anything else because onStart registers all three receivers through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269594_activity_title);

        // The list widget and its layout manager must exist before refreshList, which returns
        // early without a RecyclerView, and before restoreListPosition, which scrolls through
        // layoutManager.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved while still -1, so a value already present is not looked up again.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeColor(this);
        }

        // Becomes true when the dialog was showing or a lookup was pending at save time; in that
        // case the playlist load below passes 0 instead of the 24-hour limit.
        boolean isShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys match the ones written in onSaveInstanceState; missing strings come back
            // null and the scroll offset defaults to 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status message is pushed straight into the title view so an earlier error
            // stays visible after rotation.
            if (statusText != null) {
                showStatusText(statusText);
            }

            // Restores the pending refresh animation and menu state so onCreateOptionsMenu can
            // rebuild the same refresh item and restart its animation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means no track was requested; a requested index is consumed once, by refreshList
            // or onServiceConnected, whichever first sees both a playlist and a service.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the playlist manager is idle this activity decides itself how the list is built;
        // when it is busy, its coming broadcast will deliver the list instead.
        if (!Audio269594_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio269594_track_types, R.array.Audio269594_track_files);
            // A list that needs no expansion is built synchronously from the files, titles,
            // descriptions and types arrays, with the same id that expandPlaylist uses, so
            // isSamePlaylist can match it against what the service plays.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269594/playlist_21";
                expander = expander.addTracks(this,
                        R.array.Audio269594_track_files,
                        R.array.Audio269594_track_titles,
                        R.array.Audio269594_track_descriptions,
                        R.array.Audio269594_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // refreshList must follow build, because it attaches the adapter to this new list
                // and may start a pending autoplay.
                playlist = expander.build();
                refreshList();
            }
            else {
                // An expandable list keeps the refresh action and is first read from the saved
                // file; if the manager answers PLAYLIST_NOT_LOADED, the receiver falls back to
                // expanding it.
                needRefreshAction = true;
                // Normally the saved file may be up to 86,400,000 ms old; when track info was
                // showing or pending, 0 is passed instead.
                long maxAgeMillis = (!showingTrackInfo && !isShowingTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L);
                loadPlaylist(maxAgeMillis);
            }
        }
        else {
            // On a fresh start the expandability is computed here; on recreation the values
            // restored from the bundle above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio269594_track_types, R.array.Audio269594_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running gets its progress animation; startRefreshProgress
            // leaves it pending until the menu item exists.
            if (Audio269594_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, matching the
        // stream the audio service plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation is compared in onPause to tell a rotation, after which playback
        // continues, from leaving the screen.
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotationAtCreate = display.getRotation();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269594_activity_title);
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
        // The parent class names come from the activity_000_classes string array and are passed to
        // the base class for up-navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so the
                                // dialog is not restored after the next recreation.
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

            // Indeterminate progress dialog shown while track info is looked up; onPrepareDialog
            // starts the actual lookup.
            case DIALOG_TRACK_INFO_PENDING_ID:
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog, so the next
                        // showDialog creates a fresh instance and prepares a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PENDING_ID);
                        }
                    }

                });
                dlg = pdlg;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When shown, the share item is forced into the action bar with its own icon; otherwise it
        // is removed from the inflated menu.
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists and remembered for
        // startRefreshProgress and stopRefreshProgress.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An animation requested before the menu existed is started now that the item is
            // available.
            if (refreshAnimating) {
                startRefreshProgress();
            }
        }
        else {
            // Cleared so later progress calls do not touch an item that has been removed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Leaving for good stops playback, but not when the activity is only being recreated for a
        // configuration change.
        if (audioService != null) {
            if (!configChanging && audioService.isPlaying()) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        }

        // Cancelling the lookup task keeps its callbacks from working on a destroyed activity; the
        // pending item is dropped either way.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;

            // This handler only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Repeat choices from the options menu pass a null message, so setRepeatMode changes
            // the mode without a toast; nothing happens without a playlist.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                break;

            case R.id.shuffle_mode_on:
                break;

            // The scroll position is saved before the expanded list replaces the current one, so
            // refreshList can restore it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269594");

                handled = true;
                break;

            // Share text prefers what the service is playing; a remote current item also adds its
            // URI. For example, now-playing text "Intro" on a remote item gives the listening-to
            // text for "Intro", a space and the item URI.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // Empty now-playing text and the no-track placeholder are not shared as a
                    // title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null) {
                    // With no active service the playlist's current item is described instead; an
                    // index of -1 means there is none.
                    if (playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }

                // Empty text falls back to the listening-to text with the theme name, so the share
                // intent never carries an empty body.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);

                handled = true;
                break;
        }

        // Items not handled above, including both shuffle items and the repeat items when there is
        // no playlist, go to the base class.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                // Only stop the audio stream if we're not changing orientation.
                final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    // Same rotation as at creation means the user is leaving, so playback stops; a
                    // different rotation means the activity is being recreated for the new
                    // orientation and playback continues.
                    if (rotationAtCreate == rotation) {
                        Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
            }
        }

        // The first fully visible row is stored each time the screen is paused and restored by
        // refreshList.
        saveListPosition();

        // Cleared here so a flag set for an earlier configuration change does not keep onDestroy
        // or onUserLeaveHint from stopping playback later.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Fields are filled only while the dialog is meant to show; each optional field
                // below shows its heading, divider and text when non-empty and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title is replaced by the no-title message rather than left
                        // blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist block; empty or null hides the heading and divider as well, so no
                    // empty section appears.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    // Album block, following the same show-or-hide rule as the artist block.
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    // Year block, following the same show-or-hide rule.
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // Stream statistics block; showTrackInfo fills this field with online status,
                    // listener counts and bitrate for live streams, and with an empty string
                    // otherwise.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    // Description block; only this block restores the scroll offset, since it is
                    // the one that can make the dialog scroll.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling earlier would be clamped to the old content
                                // height.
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PENDING_ID: {
                final AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem != null) {
                    // Live items query stream info over the network. The query is skipped when the
                    // item URL equals lastBadHtml, which onHtmlDownloadFailure sets; empty info
                    // is then shown right away.
                    if (pendingItem.type.isLiveStream()) {
                        // A URL equal to lastBadHtml skips the network query and shows empty info
                        // at once.
                        if (isNewBadHtml(pendingItem.uri)) {
                            // Keeping the item set while the task runs lets onSaveInstanceState
                            // store it, so a recreated activity can start the lookup again.
                            pendingTrackInfoItem = pendingItem;
                            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                @Override
                                public void onResult(final DownloadResult result) {
                                    // showTrackInfo posts its UI work to uiHandler, so this
                                    // callback may run on any thread.
                                    showTrackInfo(pendingItem, result);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Listener callbacks may arrive off the UI thread.
                                    // lastBadHtml is volatile for that reason, and dialog removal
                                    // is posted to uiHandler.
                                    lastBadHtml = html;
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_TRACK_INFO_PENDING_ID);
                                            }
                                        });
                                    }
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            // The task is held in trackInfoTask so the progress dialog's cancel
                            // listener and onDestroy can cancel it.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{pendingItem.uri});
                        }
                        else {
                            // Empty info still opens the track-info dialog, with the item's title
                            // and description only.
                            showTrackInfo(pendingItem, DownloadResult.empty());
                        }
                    }
                    else {
                        // Items that are not live streams read their tag data instead, from a
                        // packaged asset or from the stream URI.
                        pendingTrackInfoItem = pendingItem;
                        TrackInfoCallback listener = new Audio269594TrackInfoLoadedCallback(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String itemName = pendingItem.uri;

                                // The playlist folder prefixes the asset name when set; for
                                // example folder "sounds" and uri "a.mp3" open "sounds/a.mp3",
                                // while an empty folder opens "a.mp3".
                                String folder = playlist.folder;
                                String assetPath = itemName;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + itemName;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e) {
                                // On failure the lookup state is cleared and empty info is shown,
                                // so the progress dialog does not stay open.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(pendingItem, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Other non-live items hand their URI to a stream task that reads
                            // track info from the stream.
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                }
                else {
                    // With no pending item, for example after the lookup was cancelled, the
                    // progress dialog is removed on the next loop instead of waiting forever.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PENDING_ID);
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
        // Ticks the submenu entry that matches the current repeat mode; OFF and any other mode
        // fall through to repeat_mode_off.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                item = sub.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case CTX_GROUP_RINGTONE:
            case CTX_GROUP_NOTIFICATION:
            case CTX_GROUP_ALARM: {
                // Cancelled requests give empty result arrays, and denial gives a non-granted
                // result; both leave the sound unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The request code is the menu group id, so it maps directly to a sound type;
                    // anything that is neither ringtone nor notification is treated as alarm.
                    int ringtoneType = ((requestCode == CTX_GROUP_RINGTONE) ? RingtoneManager.TYPE_RINGTONE :
                                        (requestCode == CTX_GROUP_NOTIFICATION) ? RingtoneManager.TYPE_NOTIFICATION :
                                        RingtoneManager.TYPE_ALARM);
                    setAsSound(pendingItemId, ringtoneType);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending choice is cleared after every result, including codes passed to the base
        // class, so a stale row is never acted on later.
        pendingGroup = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist supports expansion/refresh, reload it now.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio269594_PlaylistManager.readStatus(this);
            // A list last known as EXPANDED is expanded again; a SAVED list is reloaded from its
            // file if at most 24 hours old; any other status leaves the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Reaching this callback means the activity is being recreated for a configuration change;
        // the flag keeps onDestroy from stopping playback.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A lookup still running is saved, so after recreation onCreate restores it and
        // onPrepareDialog can start the lookup again for the same item.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise no offset is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // The refresh and expandability flags are saved so onCreate can rebuild the same menu
        // state even while the manager is still busy.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is re-read on each start, so a change made elsewhere applies
        // when the screen returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second bind from being issued while the first is still connecting;
        // BIND_AUTO_CREATE creates the soundboard service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so each start and stop pair registers it exactly once.
        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track and error broadcasts from the audio service
            // are all handled by AudioServiceReceiver, which ignores them unless the service plays
            // this playlist.
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Results of setting a sound are broadcast with these two actions.
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Load, not-loaded, saved, expanded and error results of the playlist manager arrive
            // on these actions.
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269594.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269594.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269594.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio269594_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset together so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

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

        // Cached views are dropped here; the receivers and showStatusText look them up again when
        // needed.
        trackTitleView = null;

        seekBar = null;

        // Collapses the refresh animation and clears refreshAnimating so it is not restarted by a
        // stale flag.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int statusBgColor) {
        // -1 means no colour was found in the swatch, so the previous toolbar colour is kept.
        if (actionBarColor != -1) {
            toolbarColor = actionBarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving the screen through a user action such as Home stops playback unless a
        // configuration change is under way.
        if (audioService != null) {
            if (!configChanging && audioService.isPlaying()) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }



    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the running service; the cast assumes this
            // connection is only bound to an AudioService.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Nothing is handed to the service until a playlist exists; a playlist built later
            // reaches the service through syncServicePlaylist or playTrack.
            if (playlist != null && audioService != null) {
                // First check if we're already playing the list we want, and if so,
                // switch to it rather than resetting everything again:
                Playlist playing = audioService.getPlaylist();
                // An idle service with no list or an empty list takes ours, with autoplay turned
                // off so it does not start on its own.
                if (playing == null || playing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(playing)) {
                    playlist = playing;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playing);
                    }
                }

                // A track requested by the start intent is played once, then the request is
                // cleared so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService still points to the last instance.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio269594_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistWatcher = null;
        }
    };

    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((labelVisible ? View.VISIBLE : View.INVISIBLE));
                labelVisible = !labelVisible;
            }
        }
    });

    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(currentPosition));
                        }
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the audio service's current playback, in the background, and redraws the list if
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio269594 host;

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean itemUpdated = false;

            // Without a playlist or a cache service there is nothing to reconcile, and false is
            // returned.
            if (host.playlist != null && host.audioCacheService != null) {
                boolean useCache = CachePreferences.isCacheEnabled();
                boolean queueMode = CachePreferences.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    // The current item is taken from the service only when it plays this playlist;
                    // otherwise an empty item is used, which no playlist item matches.
                    boolean isSamePlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem currentItem = (isSamePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty());

                    int count = host.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item, so onStop's cancel stops the
                        // loop within one item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (host.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
                                // A record marked downloaded is kept only when caching is on, it
                                // has a file name and that file still exists; for example a
                                // deleted file turns the mark off and counts as an update.
                                if (cacheItem.downloaded) {
                                    boolean keepCache = useCache && host.audioCacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            new File(host.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (!keepCache) {
                                        host.audioCacheService.markDownloaded(url, false);
                                        itemUpdated = true;
                                    }
                                }
                                else {
                                    // A record not marked downloaded but in the DOWNLOADED state
                                    // is either marked downloaded, when its file exists, or reset
                                    // to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = useCache && host.audioCacheService != null &&
                                                (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                                new File(host.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                        if (isCached) {
                                            host.audioCacheService.markDownloaded(url, true);
                                        }
                                        else {
                                            host.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        itemUpdated = true;
                                    }
                                }

                                // Check if pending download should be started:
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items start downloading, but only
                                // when cacheable and not a live stream.
                                if (queueMode && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        host.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Service was stopped or was playing different from that in playlist:
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        host.audioCacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                        itemUpdated = true;
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (isSamePlaylist && isCurrentItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setCacheStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        host.audioCacheService.setCacheStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    itemUpdated = true;
                                }
                                else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setCacheStatus(url, CacheItem.CacheState.PAUSED);
                                    itemUpdated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run; playback states are
                    // left as they are.
                    int count = host.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (host.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean keepCache = useCache && host.audioCacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            new File(host.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                    if (!keepCache) {
                                        host.audioCacheService.markDownloaded(url, false);
                                        itemUpdated = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = useCache && host.audioCacheService != null &&
                                                (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                                new File(host.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                                        if (isCached) {
                                            host.audioCacheService.markDownloaded(url, true);
                                        }
                                        else {
                                            host.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        itemUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // True when at least one record changed, which tells onPostExecute to redraw the list.
            return Boolean.valueOf(itemUpdated);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean itemUpdated) {
            // Results from a cancelled task are not applied, and a missing RecyclerView or adapter
            // skips the redraw.
            if (!isCancelled()) {
                if (itemUpdated && host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * The fixed prefix is lowercased, so the result is always "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        String eventName = "Soundboard".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Volatile because the download listener's onError may write it off the UI thread while
     * isNewBadHtml reads it; saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_TRACK_INFO_PENDING_ID = 3;

    /**
     * Scroll offset of the track-info text, saved across recreation and reset to 0 for a new
     * lookup.
     */
    int trackInfoScrollY;

    /**
     * Track-info field values; onPrepareDialog shows only those that are non-empty, and all of
     * them are saved and restored with the activity.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private View trackInfoView;

    /**
     * True while the track-info dialog should be showing; cleared by its OK button and its cancel
     * listener.
     */
    boolean showingTrackInfo;

    /**
     * The running lookup, kept so it can be cancelled; null when no lookup is in progress.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Item whose info is being looked up; non-null only while the progress dialog is pending.
     */
    AudioItem pendingTrackInfoItem;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    private TextView currentTimeView;
    private boolean labelVisible = false;
    private PlaylistHolder playlistWatcher;
    /**
     * serviceBound tracks a completed binding; bindRequested also covers the gap between
     * bindService and the connection callback.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * -1 until onCreate reads the display; compared against the rotation in onPause.
     */
    private int rotationAtCreate = -1;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private String statusText;

    /**
     * Row and menu group waiting on a permission or settings result; -1 in either means nothing is
     * pending.
     */
    private int pendingGroup = -1;
    private int pendingItemId = -1;

    /**
     * One toast is reused, so quick repeat-mode taps replace the text instead of queuing several
     * toasts.
     */
    private Toast toast = null;
    private int defaultColorA = 0xDFFFFFFF;
    private int defaultColorB = 0xDFFFFFFF;

    /**
     * Track to start once the playlist and service are both ready; -1 means none.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and are rechecked in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;

    /**
     * Null when the refresh item was removed or the menu has not been built yet; the progress
     * helpers check it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created with the activity on its thread, so runnables posted from background callbacks run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private int toolbarColor;


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.Audio269594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service counts as playing our list when it has no list or holds the same
                // playlist; only then is the loaded list pushed to it afterwards.
                boolean wasPlayingOurList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the playlist is replaced, so the loaded list takes the
                // user's current repeat and shuffle settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio269594_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist keeps the service's current track when it already plays
                    // this list, before the adapter is pointed at the new instance.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // The loaded list is written back at once, so the file on disk carries the
                    // modes just applied.
                    savePlaylist();

                    if (wasPlayingOurList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.Audio269594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.dranenix.voicesofmlbb.Audio269594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without saving here, because expandPlaylist already
                // asks the manager to save after expanding.
                boolean wasPlayingOurList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedList = Audio269594_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (wasPlayingOurList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The refresh animation stops even when the manager delivered no list.
                stopRefreshProgress();
            }
            else if (!"com.dranenix.voicesofmlbb.Audio269594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dranenix.voicesofmlbb.Audio269594.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only an ERROR_EXPANDING status stops the animation; the status name must be a
                // PlaylistStatus constant, or valueOf throws IllegalArgumentException.
                String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);

                    switch (errorStatus) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored, so this screen only reflects its
            // own tracks.
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // A state change only redraws the rows; the adapter shows the playing state
                // itself.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    // The seek bar is looked up lazily because onStop clears the cached reference.
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The bar's maximum is refreshed from the service's duration on every update,
                    // and a missing position extra shows as 0.
                    int currentPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(currentPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(currentPosition));
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                final String description = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (description != null) {
                    // Errors are shown in the track-title view through showStatusText, which also
                    // stores the text for recreation.
                    showStatusText(description);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins; loadRepeatModePref returns OFF when nothing was saved, so
        // the playlist and service fallbacks apply only when no preferences object is available.
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // The mode is applied to the service, the local list and the preference, so all three
        // agree on the next start.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        saveRepeatModePref(repeatMode);

        // A null or empty message changes the mode silently, as the options-menu choices do.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void showStatusText(String text) {
        // The text is stored first so onSaveInstanceState keeps it even when the title view is not
        // found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dranenix.voicesofmlbb.Audio269594.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269594_PlaylistManager.class);
        // The manager is seeded with a playlist shell carrying the id, source and modes, and the
        // intent carries the resource ids of the four arrays it needs to expand.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269594/playlist_21";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio269594_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269594_track_files);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269594_track_titles);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269594_track_descriptions);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269594_track_types);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269594_playlist.json");
        // Asking the manager to save after expanding is why the PLAYLIST_EXPANDED handler does not
        // call savePlaylist itself.
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The animation runs until the manager reports PLAYLIST_EXPANDED or ERROR_EXPANDING.
        startRefreshProgress();
    }

    // Hands the new list to the audio service, keeping the service's current track when it was
    // already playing the same list.
    private void syncServicePlaylist(Playlist newList) {
        // Callers assign the playlist field before calling, so the matches check below compares
        // against the list just loaded. If the service holds a different list that is not the same
        // playlist as newList, the service is left untouched. Otherwise the service's current
        // track is located in newList, first by item and then by URL. The service's playback state
        // is then copied into newList whenever the service has a list.
        if (audioService != null && newList != null) {
            Playlist playingList = audioService.getPlaylist();
            if (playingList != null) {
                Playlist.prepare();
                if (!playingList.matches(playlist)) {
                    if (!playingList.isSamePlaylist(newList)) {
                        return;
                    }
                    int currentIndex = playingList.getCurrentIndex();
                    // When the service's list has no current index, or its current item differs
                    // from the service's current item, the service's item is found in the new
                    // list, by item and then by URI.
                    if (currentIndex == -1 || !AudioItem.areSame(playingList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newList.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // This runs for both the matching and the realigned case, so the new list knows
                // whether the service is playing, paused or stopped.
                newList.playbackState = audioService.getPlaybackState();
            }

            // Reached whenever the service is bound, so the service always ends up holding the new
            // list.
            audioService.setPlaylist(newList);
            audioService.playerType = 1;
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call attaches a new adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist inside it.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio269594);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A requested track starts only when the service is stopped, or paused on a different
            // list; the request is cleared either way, so it is used at most once.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                // The first track starts under the same condition, and the flag is then cleared
                // once the service is available.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is moved even when no item is found below, so the highlighted row still
            // follows.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes through the adapter; with no adapter or no item at that position nothing
        // is sent to the service.
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                startService(startIntent);

                // Cleared so the title view is looked up again on the next status update.
                trackTitleView = null;

                // If the service is not bound yet, the same play intent is used to bind, so later
                // state broadcasts can be handled.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            // A missing value reads as OFF; a stored string that is not a RepeatMode name makes
            // valueOf throw IllegalArgumentException.
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        return repeatMode;
    }

    private void saveRepeatModePref(Playlist.RepeatMode mode) {
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the call returns.
                prefsEditor.commit();
            }
        }
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class; a missing index scrolls to
        // the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) is returned when no row is fully visible, and it is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingOurPlaylist() {
        // False when the service is unbound, there is no playlist or the service holds a different
        // list.
        boolean isSamePlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return isSamePlaylist;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before API 23 write-settings access is granted at install, so true is returned without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
        // gives false.
        boolean hasTelephony = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * True for a non-null value that differs from lastBadHtml. Null always gives false.
     */
    private boolean isNewBadHtml(String html) {
        boolean newHtml = (html != null && !html.equals(lastBadHtml));
        return newHtml;

    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only and removed storage both give false.
        String state = Environment.getExternalStorageState();
        final boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    private void requestWriteStoragePermission(int groupId, int itemId) {
        // Stored before any request, because the permission result or the rationale dialog comes
        // back asynchronously and needs the row and group.
        pendingGroup = groupId;
        pendingItemId = itemId;

        // Request for WRITE_EXTERNAL_STORAGE permission.
        // If the permission has been denied previously, a dialog explains why it is needed before asking again.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial the rationale dialog is shown first; OK requests the
            // permission with pendingGroup as request code, and any other choice or cancel clears
            // the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio269594.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingGroup);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingGroup = -1;
                                        pendingItemId = -1;
                                        break;
                                    }

                                    default: {
                                        pendingGroup = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGroup = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else {
                // Without a rationale the permission is requested at once with the group id as
                // request code.
                ActivityCompat.requestPermissions(Audio269594.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
            }
        }
        else {
            // Permission already granted: the sound is set at once and the pending state cleared.
            switch (groupId) {
                case CTX_GROUP_RINGTONE: {
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case CTX_GROUP_NOTIFICATION: {
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case CTX_GROUP_ALARM: {
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    private void requestWriteSettingsPermission(final int groupId, final int itemId) {
        pendingGroup = groupId;
        pendingItemId = itemId;

        // The user is sent to the system write-settings screen for this package; the outcome is
        // checked in onActivityResult.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent configIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                configIntent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(configIntent, REQUEST_CODE_REQUIRED_CHANGE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                            }

                            default: {
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                });
    }

    private void showConfirmDialog(String confirmString, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        // One click listener serves both buttons and tells them apart by the which argument, so
        // callers must handle BUTTON_POSITIVE and BUTTON_NEGATIVE.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(confirmString)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel);
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_REQUIRED_CHANGE_WRITE_SETTINGS: {
                // The permission is checked again directly, because the settings screen's result
                // code does not say whether access was granted.
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    // With access granted the flow continues to the storage permission step for
                    // the same row and group.
                    if (pendingGroup != -1 && pendingItemId != -1) {
                        requestWriteStoragePermission(pendingGroup, pendingItemId);
                    }
                }
                else {
                    pendingGroup = -1;
                    pendingItemId = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Rows store their position as the menu item id; -1 skips all handling and goes to the
        // base class.
        int position = item.getItemId();
        boolean handled = false;

        if (position != -1) {
            int groupId = item.getGroupId();

            // Every group except the track-info one is dispatched by the switch, which marks it
            // handled unless it hits the default branch.
            if (groupId != CTX_GROUP_GOTONEXT) {
                handled = true;

                switch (groupId) {
                    case CTX_GROUP_SHARE: {
                        // Share builds a plain-text intent from describeItem, falling back to the
                        // theme name for empty text; without a playlist or item a toast explains
                        // why nothing is shared.
                        if (shareAllowed) {
                            Intent share = null;

                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String text = describeItem(audioItem);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                                    }

                                    share = new Intent(Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (share != null) {
                                startActivity(share);
                            }
                        }
                        break;
                    }

                    case CTX_GROUP_RINGTONE: {
                        // Each sound entry checks write-settings access first; without it the
                        // settings request runs, and on return onActivityResult continues to the
                        // storage step.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestWriteStoragePermission(groupId, position);
                            }
                            else {
                                requestWriteSettingsPermission(groupId, position);
                            }
                        }
                        break;
                    }

                    case CTX_GROUP_NOTIFICATION: {
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestWriteStoragePermission(groupId, position);
                            }
                            else {
                                requestWriteSettingsPermission(groupId, position);
                            }
                        }
                        break;
                    }

                    case CTX_GROUP_ALARM: {
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestWriteStoragePermission(groupId, position);
                            }
                            else {
                                requestWriteSettingsPermission(groupId, position);
                            }
                        }
                        break;
                    }

                    case CTX_GROUP_ITEM_PLAY: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Only cacheable, non-live items are downloaded first and then played.
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Distinct request codes from IdGenerator keep the two
                                // PendingIntents below from being treated as the same one, since
                                // PendingIntent matching ignores extras.
                                int pendingId = IdGenerator.nextId();
                                Playlist currentList = playlist;
                                String title = audioItem.title;
                                Intent startIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                                startIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                                startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                                if (currentList != null) {
                                    startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentList.id);
                                }
                                startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269594_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    startIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                                }

                                // The reload intent lets the audio service reload this saved
                                // playlist file when it starts from the download.
                                Intent loadPlaylistIntent = Audio269594_PlaylistManager.createLoadIntent(this, "Audio269594_playlist.json");

                                PendingIntent reloadPlaylistIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0);
                                startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", reloadPlaylistIntent);

                                // The play intent is wrapped so the cache service can start
                                // playback once the download finishes.
                                PendingIntent serviceIntent = PendingIntent.getService(this, pendingId, startIntent, 0);
                                if (serviceIntent != null) {
                                    // A bound cache service gets the download directly; otherwise
                                    // it is started with a DOWNLOAD intent carrying the URI,
                                    // autoplay on and the play intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, serviceIntent);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", serviceIntent);

                                        startService(downloadIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Soundboard", "Play", "Audio269594");
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }

                    case CTX_GROUP_ITEM_START_PLAY:
                    case CTX_GROUP_ITEM_PLAY_NEXT: {
                        // Start-play and play-next both play the row at once through playTrack.
                        playTrack(position);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio269594");
                        break;
                    }

                    case CTX_GROUP_ITEM_PLAY_PAUSE: {
                        if (audioService != null && playlist != null) {
                            // Pause and stop act only when the service plays our list and the row
                            // is playable.
                            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrentItem = (isSamePlaylist && playlist.isPlayable(position));
                            if (isCurrentItem) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);

                                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(startIntent);
                            }
                        }
                        break;
                    }

                    case CTX_GROUP_ITEM_STOP: {
                        if (audioService != null && playlist != null) {
                            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrentItem = (isSamePlaylist && playlist.isPlayable(position));
                            if (isCurrentItem) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);

                                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(startIntent);
                            }
                        }
                        break;
                    }

                    case CTX_GROUP_ITEM_RESET_CACHE_PROGRESS: {
                        if (audioService != null && playlist != null) {
                            boolean updatedCacheProgress = false;
                            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrentItem = (isSamePlaylist && playlist.isPlayable(position));
                            // For our playing list, playback also seeks to the start; otherwise
                            // only the cached progress is reset, and only when the cache service
                            // is bound.
                            if (isCurrentItem) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);

                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                                }
                                updatedCacheProgress = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                                updatedCacheProgress = true;
                            }
                            if (updatedCacheProgress) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }

                    case CTX_GROUP_ITEM_CACHE: {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            // Caching applies only to cacheable, non-live items; without a bound
                            // cache service a DOWNLOAD intent with autoplay off is sent.
                            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri);
                                }
                                else {
                                    Intent startIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);
                                    startIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                    startService(startIntent);
                                }
                            }
                        }
                        break;
                    }

                    case CTX_GROUP_ITEM_CANCEL_CACHE: {
                        // Cancelling needs a bound cache service; without one the choice is
                        // ignored.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    }

                    case CTX_GROUP_ITEM_DELETE_CACHE: {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // Without a bound cache service the delete is sent as a DELETE
                                // intent with the item's URI.
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(selectedItem.uri);
                                }
                                else {
                                    Intent startIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", selectedItem.uri);

                                    startService(startIntent);
                                }
                            }
                        }
                        break;
                    }

                    default:
                        // Unknown groups fall through to the base class below.
                        handled = false;
                        break;
                }

            }
            else {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog reads it
                        // to start the lookup.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PENDING_ID);
                    }
                }
                handled = true;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }




    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String year = item.year;
                String album = item.album;
                String artist = item.artist;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening-to string, even when the text is empty.
        text = getString(R.string.listening_to, text);

        return text;
    }

    private void startRefreshProgress() {
        // Stays pending until the refresh menu item exists.
        boolean pendingUntilReady = true;

        // With the refresh item present the animation starts now and no pending request is kept;
        // otherwise refreshAnimating stays true for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pendingUntilReady = false;
        }

        refreshAnimating = pendingUntilReady;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even without a menu item, so a later menu build does not restart the animation.
        refreshAnimating = false;
    }

    private void savePlaylist() {
        Intent startIntent = new Intent("com.dranenix.voicesofmlbb.Audio269594.PlaylistManager.action.SAVE", null, this, Audio269594_PlaylistManager.class);
        startIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269594_playlist.json");
        // The list is handed to the manager through its static holder before the SAVE intent
        // starts it, so the service saves this instance.
        Audio269594_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dranenix.voicesofmlbb.Audio269594.PlaylistManager.action.LOAD", null, this, Audio269594_PlaylistManager.class);
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269594_playlist.json");
        // The manager is asked to load the saved file, passing the maximum age the caller allows.
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    void showTrackInfo(final AudioItem pendingItem, final DownloadResult result) {
        // Lookup state is cleared at once, because this may be called from a background callback,
        // and the UI work itself is posted to uiHandler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PENDING_ID);
                    String trackInfoString = "";
                    // A real result makes the title the item title, two line breaks and the song
                    // title, and fills the statistics with status, listener counts and bitrate.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");

                        String description = result.getSongTitle();
                        if (description.length() > 0) {
                            trackInfoTitle = pendingItem.title + newLine + newLine + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = pendingItem.title;
                        }

                        // A status of 0 reads as offline; any other value reads as online.
                        trackInfoString += getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;

                        trackInfoString += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine;
                        trackInfoString += getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine;
                        trackInfoString += getString(R.string.metadata_max_listeners, result.maxListeners) + newLine;
                        trackInfoString += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = pendingItem.title;
                    }
                    trackInfoShoutcast = trackInfoString;
                    // Artist, album and year are cleared, so onPrepareDialog hides those blocks
                    // for these items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;
                    // A new lookup opens the dialog at its top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO_ID);

                    isNewBadHtml(pendingItem.uri);
                }
            });
        }
    }

    private String getSoundTypeName(int ringtoneType) {
        int textId;
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                textId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                textId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                textId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        String typeName = getString(textId);

        return typeName;
    }

    private void setAsSound(int position, int ringtoneType) {
        // Storage is checked first, so a missing external store gives a typed error message before
        // the playlist is even looked at.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // Out-of-range positions give a null item and the could-not-get-item toast.
                AudioItem audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (audioItem != null) {
                    // Live streams cannot become sounds, and ringtones need telephony; both cases
                    // show a toast and stop.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The sound is set by SetRingtoneService from the item, the playlist folder
                    // and the type; its results come back on the RINGTONE_SET and ERROR actions
                    // that SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }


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
        removeDialog(DIALOG_TRACK_INFO_ID);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

}
