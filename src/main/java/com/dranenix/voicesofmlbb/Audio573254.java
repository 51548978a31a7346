/*
 * Runs a soundboard screen: a RecyclerView of tracks whose taps, long-press menu entries and
 * toolbar actions become intents for a bound AudioService, which plays the shared Playlist. The
 * list is built straight from the track resource arrays. When Playlist.isExpandable says so, it
 * comes instead from Audio573254_PlaylistManager through LOAD, EXPAND and SAVE intents. Those
 * results return as local broadcasts, and the list itself passes through the manager's static
 * current-playlist slot. The service connection, the receivers and refreshList all share the
 * fields playlist, audioService, autoPlayTrackIndex and refreshPending. Binding happens in onStart
 * and unbinding in onStop.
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
 * Activity to view song list.
 */
public class Audio573254
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * refreshList fills this with a PlaylistAdapter. playTrack and the service connection cast its
     * adapter back to PlaylistAdapter, so any other adapter type would break those casts.
     */
    protected RecyclerView trackList;
    /**
     * Kept as a field because saveListPosition and restoreListPosition read and move its scroll
     * position.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list this screen shows. It is replaced by the PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * broadcasts or by the direct build in onCreate. It is swapped for the service's own instance
     * when isSamePlaylist matches, after which the activity and the service hold one object.
     */
    private Playlist playlist;

    /** Playlist receiver */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** Service connection for interacting with the service. */
    private ServiceConnection playlistServiceConnection = new ServiceConnection()
    {
        // Takes the service from the binder's serviceReference and then reconciles playlists. A
        // missing or empty service playlist is given this one. A service playlist that
        // isSamePlaylist matches replaces the local list and the adapter's list, so both sides
        // share it. Any other service playlist is left untouched. Only when both playlist and
        // service are present does a pending autoplay index, or a pending refresh starting at
        // track 0, get played and cleared.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Every call in this activity that hands the service a list sets playerType to
                    // 1, the same value its play intents carry as PLAYER_TYPE.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Adopting the service's instance here keeps its current index and playback
                    // state instead of the freshly loaded copy's.
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Checked after the reconciliation above, so playTrack sees the final playlist and
                // adapter. The index is reset to -1 so the autoplay happens once even if
                // refreshList runs later.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        // Only the bound flag is cleared here; onDestroy clears audioService.
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };


    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistHolder loadingCacheState;
    /** Service connection for interacting with the service. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Keeps the bound cache service so the context menu, CacheSyncTask and isCacheFileFound
        // can call it directly instead of sending intents.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // The shared file name is set before mergeAndDelete is called with this screen's own
            // cache file name, so the merge has a target.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio573254_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            loadingCacheState = null;
        }
    };

    /**
     * onStop cancels it, and its loops check isCancelled before each track, so a cancelled pass
     * stops early.
     */
    private Audio573254.CacheSyncTask cacheSyncTask;

    /**
     * Asks the playlist manager service to read Audio573254_playlist.json, passing maxCacheAge in
     * milliseconds as MAX_AGE_MILLISECS. onCreate and onRestart pass 86400000, which is 24 hours.
     * onCreate passes 0 while a track-info dialog is being restored. The manager answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver turns into
     * expandPlaylist.
     */
    private void loadPlaylist(long maxCacheAge)
    {
        Intent loadIntent = new Intent("com.dranenix.voicesofmlbb.Audio573254.PlaylistManager.action.LOAD", null, this, Audio573254_PlaylistManager.class);
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio573254_playlist.json");
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(loadIntent);
    }

    /**
     * The list travels through the manager's static slot rather than the intent, so
     * setCurrentPlaylist is called before startService; by the time the service handles SAVE, the
     * slot already holds this list. The resulting PLAYLIST_SAVED broadcast is received but not
     * acted on.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.dranenix.voicesofmlbb.Audio573254.PlaylistManager.action.SAVE", null, this, Audio573254_PlaylistManager.class);
        saveIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio573254_playlist.json");
        Audio573254_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Moves the playlist's current index first, then fetches the item through the adapter; with no
     * adapter or no item at that index nothing plays. With a service present, it is given this
     * playlist and sent a play intent carrying the index. If the service is not yet bound, the
     * same intent is also used to bind, so the connection callback runs. With audioService null
     * nothing is sent, although the playlist index has already moved.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                final AudioService service = audioService;
                service.setPlaylist(playlist);
                service.playerType = 1;
                service.setAutoPlay(false);
                Intent playIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Dropping the cached view makes the next setStatusText look the title view up
                // again.
                trackTitleView = null;
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(playIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
                }

            }
        }
    }

    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper.
     * showTrackInfo and onPrepareDialog rely on this to show and remove dialogs from there.
     */
    private final Handler handler = new Handler();

    /**
     * True when the track resources need the playlist manager. It is saved in instance state and
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause. onDestroy and onUserLeaveHint stop playback only while it is false.
     */
    private boolean retainingInstance;
    /**
     * When true, the next refreshList or service connection with both playlist and service present
     * plays track 0, provided the service is idle as refreshList defines it. onCreate starts it as
     * false.
     */
    private boolean refreshPending;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, with -1 meaning none. It is reset
     * to -1 after its first use, whether or not the track actually started.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Remembers a refresh-indicator request made before the options menu existed.
     * onCreateOptionsMenu replays it through showRefreshAction, and the flag survives recreation
     * via instance state.
     */
    private boolean progressStartPending;
    /**
     * Set only in onCreateOptionsMenu, and left null when needRefreshAction is false;
     * showRefreshAction and hideRefreshAction check it for null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and saved in instance state.
     */
    private boolean needRefreshAction;

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An expander
     * carrying only id, source, modes and class name is built and placed in the manager's static
     * slot; there is no addTracks call, unlike the direct build in onCreate. The intent names the
     * four arrays and the file to save to afterwards. The result arrives as PLAYLIST_EXPANDED or
     * ERROR, and the refresh indicator shown here stays up until one of those hides it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.dranenix.voicesofmlbb.Audio573254.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio573254_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Matches the id given in the direct build in onCreate, so both paths produce lists with
        // the same id.
        expander.id = "Audio573254/playlist_90";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The slot must hold this shell before the EXPAND intent is sent, since the intent carries
        // only resource ids and the file name.
        Audio573254_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573254_track_files);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573254_track_titles);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573254_track_descriptions);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573254_track_types);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio573254_playlist.json");
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // If the menu is not built yet, this only sets progressStartPending, and the indicator
        // appears once the menu is created.
        showRefreshAction();
    }

    /** Takes over the position and play state of the service playlist when it is the same list. */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 3, but the item playing is a track the new
                    // list holds at index 5. The check fails, indexOf finds 5, and the new list's
                    // index becomes 5. If indexOf returns -1, the lookup by URI is tried next.
                    if (servicePosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem()))
                    {
                        //service playlist has no position, or position item doesn't match the current audio track
                        AudioItem servicePlaying = audioService.getCurrentItem();
                        if (servicePlaying != null)
                        {
                            servicePosition = newPlaylist.indexOf(servicePlaying);
                            if (servicePosition == -1)
                            {
                                servicePosition = newPlaylist.indexOfUri(servicePlaying.uri);
                            }
                        }
                        else
                        {
                            servicePosition = -1;
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range results, so in those cases the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(servicePosition))
                    {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                //copy service stopped/playing state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Handles the manager's result broadcasts. LOADED and EXPANDED both adopt the manager's static
     * current playlist, reapply the repeat and shuffle modes, sync with the service and refresh
     * the list; LOADED also saves, while EXPANDED also hides the refresh indicator. NOT_LOADED
     * turns into an expand. An ERROR whose status is ERROR_EXPANDING hides the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio573254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: it is true when the service has no list or
                // plays the old local one. Such a service is handed the new list below, even if
                // syncWithServicePlaylist returned early.
                boolean wasServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before playlist is reassigned, so any fallback to the old
                // playlist's modes still sees the old list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio573254_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    // Refreshing after the sync lets any pending autoplay in refreshList see the
                    // service already holding the adopted list.
                    refreshList();

                    // Hands the adopted list to the manager to save. The PLAYLIST_SAVED reply is
                    // received but not acted on.
                    savePlaylist();

                    if (wasServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.Audio573254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too-old saved file leads to a full rebuild from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.dranenix.voicesofmlbb.Audio573254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio573254_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (wasServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Called outside the null check, so the indicator stops even when the manager has
                // no playlist to offer.
                hideRefreshAction();
            }
            else if ("com.dranenix.voicesofmlbb.Audio573254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                //Playlist saved, no action to do
            }
            else if ("com.dranenix.voicesofmlbb.Audio573254.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorText = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (errorText != null)
                {
                    // valueOf throws IllegalArgumentException for a STATUS string that is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorText);
                    switch (errorStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //pending track item while getting details
    AudioItem pendingTrackItem;
    /**
     * The running lookup. Cancelling the progress dialog cancels it, as does onDestroy, and
     * showTrackInfo and the asset failure path drop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a live-stream URI to decide whether to fetch it, and saved and
     * restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    //track info dialog fields
    private View trackInfoView;
    /**
     * These fields feed onPrepareDialog when DIALOG_TRACK_INFO is filled. onSaveInstanceState
     * saves them and onCreate restores them, so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackDescription;
    String trackShoutcast;
    int trackInfoScrollY;

    /**
     * Clears the task and pending item at once, then posts the dialog work to the handler. With a
     * non-empty result, the stream's song title goes under the item title after two line
     * separators, and the stream statistics become the shoutcast section. Otherwise only the item
     * title and description show. Artist, album and year are blanked and the scroll reset, and the
     * progress dialog is removed before DIALOG_TRACK_INFO is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_DETAILS);

                    String shoutcastDescription;
                    if (result != null && result != DownloadResult.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        // Example: item title Intro and song title Live Set give Intro, a blank
                        // line, then Live Set. An empty song title leaves just Intro.
                        trackTitle = result.getSongTitle().length() > 0? item.title + newline + newline + result.getSongTitle() : item.title;
                        // A status of 0 picks the offline string, and any other value picks the
                        // online one. The listener counts, peak, maximum and bitrate follow on
                        // their own lines.
                        shoutcastDescription =
                                getString(result.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)+ newline +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                        shoutcastDescription = "";
                    }

                    trackShoutcast = shoutcastDescription;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // Reset so the new dialog content opens at its top instead of at the previous
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo =  true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null URL counts as not new, so onPrepareDialog shows the dialog without fetching it.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Checks that a file exists at the cache service's local path for that name. It returns false
     * without touching the disk when the service is unbound or the name is null or empty.
     */
    private boolean isCacheFileFound(String localFile)
    {
        return cacheService != null && localFile != null && localFile.length() > 0 &&
                new File(cacheService.getLocalPath(localFile)).exists();
    }

    /** Receiver to set ringtone */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Receiver to handle service notifications. */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBindRequested keeps onStart and playTrack from binding twice while a bind is in
     * flight. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * Set in onCreate; registerBroadcastReceivers and unregisterBroadcastReceivers depend on it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Assigned when the playlist connection connects and set to null in onDestroy. Almost every
     * user action checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Looked up lazily by the first POSITION_CHANGED broadcast and dropped in onStop, so the next
     * start looks it up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Reset in playTrack and onStop so setStatusText looks the view up afresh.
     */
    private TextView trackTitleView;
    /**
     * Last status message. It is saved in instance state and shown again by onCreate through
     * setStatusText.
     */
    private String statusText;
    //saved toolbar swatch
    private int toolbarSwatch;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    int themeId = -1;
    /**
     * Remembers which sound type (a REQUEST_SET_* value) a permission or settings request is for;
     * -1 means none. Each grant, denial, cancel or dialog dismissal resets it together with
     * pendingItemId.
     */
    private int pendingPermissionType = -1;
    /**
     * The track index the pending request applies to, with -1 meaning none.
     */
    private int pendingItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_DETAILS = 3;
    /**
     * The REQUEST_SET_* values double as runtime permission request codes and as
     * pendingPermissionType, so onRequestPermissionsResult switches on them directly.
     * REQUEST_WRITE_SETTINGS is an activity-result code, kept apart from them.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Created once and reused by setRepeatMode, so each new message updates this single toast's
     * text.
     */
    private Toast toast = null;
    private int savedPosition = -536870913;
    private int savedDuration = -536870913;
    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Decides in onCreateOptionsMenu whether share stays in the toolbar or is removed.
     */
    private boolean showShareAction = true;

    private static boolean sIsInitialized = true;

    /**
     * Each run toggles the current-time view between visible and invisible. titleBlinkVisible
     * holds the state the next run will apply.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private boolean titleBlinkVisible = false;

    /**
     * Copies the service position to the seek bar and the time label, showing 0:00 when the
     * position is -1. It reposts itself after 1000 ms only while the service is playing, so it
     * stops once playback pauses or ends.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
                else
                {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * False when either side has no playlist. AudioServiceReceiver ignores broadcasts when this is
     * false, and prev and next then step only the local list.
     */
    private boolean isPlayingOwnPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are dropped before anything plays
     * or gets logged.
     */
    private void onItemClicked(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio573254");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Soundboard";
    }

    /** Restore list position */
    private void restoreListPosition()
    {
        // Reads listIndex from this activity's private preferences, defaulting to 0. refreshList
        // calls this after each adapter update.
        final SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
        if (myPrefs != null)
        {
            final int listIndex = myPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /** Save list position */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row, or 0 when no row is fully visible and the call
            // returns -1. It runs from onPause and before a manual refresh.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = (listIndex != -1)? listIndex : 0;

            final SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
            if (myPrefs != null)
            {
                final SharedPreferences.Editor editor = myPrefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    // commit writes synchronously, so the index is stored before onPause or the
                    // refresh continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * scroll position. With both playlist and service present, it runs a pending autoplay: first
     * the launch-intent index, otherwise track 0 when refreshPending is set. Either plays only if
     * the service is stopped, or is paused on a different list.
     */
    private void refreshList()
    {
        if (trackList == null)
        {
            return;
        }

        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio573254));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrack(autoPlayTrackIndex);
                }
                // Cleared even when playback was skipped. Example: the service is paused on this
                // same list, so the check fails, nothing starts, and the index is still reset to
                // -1.
                autoPlayTrackIndex = -1;
            }
            else if (refreshPending)
            {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing pending, it returns here, and refreshPending stays false.
                return;
            }
            refreshPending = false;
        }
    }


    /**
     * Records the type and item, then checks WRITE_EXTERNAL_STORAGE. If granted, it sets the sound
     * at once and clears the pending values. If not, it either explains first in a confirm dialog
     * whose OK re-requests, or requests directly. The type is passed as the request code, so
     * onRequestPermissionsResult knows which sound to set for pendingItemId.
     */
    private void setItemAsSound(int type, int item)
    {
        pendingPermissionType = type;
        pendingItemId = item;

        if (ContextCompat.checkSelfPermission(Audio573254.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio573254.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the permission request again
                                        ActivityCompat.requestPermissions(Audio573254.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        });

            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            switch (type)
            {
                case REQUEST_SET_RINGTONE:
                    setItemAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setItemAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setItemAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemId = -1;
        }

    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier versions have no such runtime check, so
     * this reports true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE means the device has no phone radio. A null TelephonyManager counts as
     * having telephony, so the ringtone entry and action are allowed in that case.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() !=TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for ringtones. Each failure shows a long toast. On success, the item, the
     * playlist folder and the RingtoneManager type go to SetRingtoneService in the background. Its
     * RINGTONE_SET and ERROR actions are what SetRingtoneReceiver listens for.
     */
    private void setItemAsRingtone(int itemIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(itemIndex)? playlist.getItem(itemIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        //set sound in background
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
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
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        int resourceId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    private void showRefreshAction()
    {
        // Before the menu exists, this only sets progressStartPending, which onCreateOptionsMenu
        // honours.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        }
        else
        {
            progressStartPending = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared whether or not the item exists, so a menu created later does not show a stale
        // indicator.
        progressStartPending = false;
    }

    /** Register broadcast receivers. */
    private void registerBroadcastReceivers()
    {
        // Each receiver is created and registered only while its field is null, so repeated
        // onStart calls do not register it twice. unregisterBroadcastReceivers nulls the fields so
        // the next start registers again. All three go through the LocalBroadcastManager, so only
        // broadcasts sent inside this app's process arrive.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio573254.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dranenix.voicesofmlbb.Audio573254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dranenix.voicesofmlbb.Audio573254.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dranenix.voicesofmlbb.Audio573254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dranenix.voicesofmlbb.Audio573254.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }

    /** Unregister broadcast receivers. */
    private void unregisterBroadcastReceivers()
    {
        // Each receiver is unregistered only if registered, then nulled, which keeps registration
        // and removal paired across start and stop.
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
    }

    /**
     * The stored preference wins. loadRepeatMode falls back to OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks here apply only when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Callers get SEQUENTIAL here; the shuffle toggle in onClick and both manager broadcasts read
     * this value.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name as REPEAT_MODE
     * in the shared preferences that loadRepeatMode reads back. repeatMode must not be null, since
     * name() is called on it. A non-empty message is shown through the reused toast, while menu
     * selections pass null and show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences myPrefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (myPrefs != null)
        {
            final SharedPreferences.Editor editor = myPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences myPrefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (myPrefs != null)
        {
            String repeatName = myPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name. Only names written by setRepeatMode belong under this key.
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        else
        {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing the dialog without a button goes to
     * cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio573254.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog infoDialog = builder.create();
        infoDialog.show();
    }

    /**
     * Stores the pending type and item, then asks whether to open the system write-settings screen
     * for this package. The outcome arrives in onActivityResult under REQUEST_WRITE_SETTINGS,
     * where a passing canWriteSettings check resumes setItemAsSound.
     */
    private void requestWriteSettings(int type, int item)
    {
        pendingPermissionType = type;
        pendingItemId = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });

    }

    /**
     * Stores the text for onSaveInstanceState, then shows it in the track title view. The view is
     * looked up only while the cached reference is null.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds share text. The title is followed by the non-empty artist, album and year in
     * parentheses, joined by commas, and remote items add their URI after a space. Without a
     * title, the URI alone is used, and with neither the text is empty. Example: title Intro,
     * album Live, no artist or year gives Intro (Live). The result is passed through the
     * listening_to format string.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Each of the three branches below places commas only between values that are
                // present, so no leading or doubled comma appears.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            title += year;
                        }
                    }
                    title += ")";
                }


                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else
            {
                String filename = item.uri;
                if (filename != null && filename.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }


    /**
     * Produces soundboard_event from the activity type name.
     */
    private static String getAnalyticsEvent()
    {
        return "Soundboard".toLowerCase() +"_event";
    }

    private static boolean isExternalStorageMounted()
    {
        // Compares the storage state to MEDIA_MOUNTED. A read-only mount reports a different
        // state, so it fails this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public final void onItemClick(int position)
    {
        // Adapter row-tap callback, routed through the same negative-position guard as every other
        // tap.
        onItemClicked(position);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int alpha)
    {
        // -1 means no color was found, so the previous swatch is kept.
        if (color != -1)
        {
            toolbarSwatch = color;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio573254_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system write-settings screen, canWriteSettings is checked again. If
        // it passes and a request is pending, setItemAsSound continues it and may still ask for
        // storage permission. Otherwise the pending values are dropped.
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingItemId != -1)
                    {
                        setItemAsSound(pendingPermissionType, pendingItemId);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingItemId = -1;
                }
                break;
            default:
                break;
        }
        // The superclass sees every result, including REQUEST_WRITE_SETTINGS, after the local
        // handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart calls registerBroadcastReceivers, which uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up UI
        setToolbarTitle(R.string.Audio573254_activity_title);

        // Set up track list
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Read once per instance; the share actions later use it for the theme name.
        if (themeId == -1)
        {
            themeId = ThemeHelper.getThemeColor(this);
        }
        boolean fetchTrackDetailsOnPending = false;
        // Restores the track-info fields, status text and menu flags that onSaveInstanceState
        // wrote under the same keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in progress at save time makes the playlist load below ask for a
            // fresh file (age 0).
            fetchTrackDetailsOnPending = pendingTrackItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The launch intent can request an autoplay index, but onCreate never requests a refresh
        // of track 0.
        refreshPending = false;
        // If the manager is already loading or expanding, no new request is sent, since its
        // broadcast will arrive anyway.
        boolean managerIsLoading = Audio573254_PlaylistManager.isLoadingOrExpanding(this);

        if (!managerIsLoading)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio573254_track_types, R.array.Audio573254_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Accepts a saved file up to 86400000 ms (24 hours) old. It passes 0 while a
                // track-info dialog or lookup is being restored, as set above.
                loadPlaylist(showingTrackInfo || fetchTrackDetailsOnPending? 0L : 86400000L);
            }
            else
            {
                // The non-expandable path needs no manager: tracks come straight from the four
                // arrays, and refreshList shows them at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio573254/playlist_90";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio573254_track_files,
                        R.array.Audio573254_track_titles, R.array.Audio573254_track_descriptions,
                        R.array.Audio573254_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            //activity resumed, playlist manager already loading
            if (savedInstanceState == null)
            {
                // Without saved state these flags cannot be restored, so they are recomputed from
                // the resource arrays.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio573254_track_types, R.array.Audio573254_track_files);
            }
            // Shows the indicator only for an expand in progress, not a plain load.
            if (Audio573254_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);

        // Keep track of changes in device rotation to know whether we should keep playing when in background
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Stored so onPause can compare rotations and tell a rotation apart from leaving the
            // screen.
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    // Rotation handling
    private int lastRotation = -1;

    @Override
    public void onPause()
    {
        super.onPause();
        // Playback is stopped only when the service is playing and the display rotation still
        // equals the value stored in onCreate.
        if (audioService != null)
        {
            if (audioService.isPlaying())
            {
                // an unchanged rotation means this is no configuration change, so playback stops
                final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null)
                {
                    final int rotation = display.getRotation();
                    if (lastRotation == rotation)
                    {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
        }
        // Saved on every pause, so restoreListPosition finds the row after any return.
        saveListPosition();
        // Reset here. On a configuration change, onRetainCustomNonConfigurationInstance runs after
        // onStop and before onDestroy, setting it again in time for onDestroy's check.
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written only when a lookup is pending. onCreate reads a missing key as null, meaning no
        // restart of the lookup.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing and its scroll view
        // exists. Otherwise onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only for expandable playlists. On returning to the activity, manager status EXPANDED
        // triggers a fresh expand, and SAVED triggers a reload accepting a file up to 24 hours
        // old. Other statuses leave the list as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus managerStatus = Audio573254_PlaylistManager.readStatus(this);
            if (managerStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (managerStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Read on each start, so a player type changed elsewhere is picked up on the next start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with a START intent for SoundboardService. The connection callback
        // then treats the bound service as AudioService. Receivers are registered on every start
        // and removed in onStop.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            final Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
        }

        registerBroadcastReceivers();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding, so two writes of the same file are not
        // queued.
        if (playlistExpandable && !Audio573254_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds before the receivers go, and both bind flags reset so onStart binds again.
        if (serviceBound)
        {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        unregisterBroadcastReceivers();
        // Cached views are dropped so the next start looks them up again after any layout change.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Stops playback unless a configuration change is retaining the instance. The lookup is
        // cancelled and the service reference dropped before the superclass call.
        if (audioService != null)
        {
            if (!retainingInstance)
            {
                if (audioService.isPlaying())
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Called when the user leaves the activity, for example with the Home key. Playback stops
        // unless a configuration change is under way.
        if (audioService != null)
        {
            if (!retainingInstance)
            {
                if (audioService.isPlaying())
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Don't stop playing when rotation changes
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // requestCode is the sound type that setItemAsSound passed. A grant sets track
        // pendingItemId as that type, and an empty result array, as after a cancelled request,
        // sets nothing.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setItemAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setItemAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setItemAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes handed to the superclass, so no stale
        // request lingers.
        pendingPermissionType = -1;
        pendingItemId = -1;
    }


    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        // For DIALOG_TRACK_INFO, each section is filled from the track fields. A section's
        // heading, line and text are hidden when its field is empty and shown when it has text.
        // For DIALOG_GET_TRACK_DETAILS, the lookup for pendingTrackItem starts here, so every
        // display of the progress dialog begins a new fetch.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // trackInfoView is set by onCreateDialog, which runs before the first prepare, and
                // showingTrackInfo is cleared when the dialog is closed.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or null title falls back to the track_has_no_title string.
                        titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine!= null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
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
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }


                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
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
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }


                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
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
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (shoutHeading != null)
                        {
                            shoutHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutLine != null)
                        {
                            shoutLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutText != null)
                        {
                            shoutText.setText(trackShoutcast);
                            shoutText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutHeading != null)
                        {
                            shoutHeading.setVisibility(View.GONE);
                        }
                        if (shoutLine != null)
                        {
                            shoutLine.setVisibility(View.GONE);
                        }
                        if (shoutText != null)
                        {
                            shoutText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll happens after the new text has been laid
                                // out; scrolling earlier could be clamped to the old content
                                // height. It runs only when a description is present.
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
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;


            // Live streams go to StreamInfoTask unless their URL equals lastBadHtml. Asset files
            // go to AssetTrackInfoTask on an opened file descriptor, and other files go to
            // StreamTrackInfoTask. Each callback gets the item so the result can be matched to it.
            case DIALOG_GET_TRACK_DETAILS:
                final AudioItem servicePendingTrack = pendingTrackItem;
                if (servicePendingTrack != null)
                {
                    if (servicePendingTrack.type.isLiveStream())
                    {
                        // Only a URL other than lastBadHtml is fetched. Otherwise the dialog shows
                        // with an empty result, meaning just the title and description.
                        if (isNewHtml(servicePendingTrack.uri))
                        {
                            pendingTrackItem = servicePendingTrack;
                            Downloader.DownloadListener callback = new Audio573254TrackDownloadListener(this, servicePendingTrack);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{servicePendingTrack.uri});
                        }
                        else
                        {
                            showTrackInfo(servicePendingTrack, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = servicePendingTrack;
                        TrackInfoCallback callback = new Audio573254TrackInfoLoadedCallback(this, servicePendingTrack);
                        if (servicePendingTrack.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                // The playlist folder is prefixed when set. Example: folder sounds
                                // and uri a.mp3 open sounds/a.mp3, while an empty folder opens
                                // a.mp3.
                                String fileSuffix = servicePendingTrack.uri;
                                String folderName = playlist.folder;
                                if (folderName != null && !"".equals(folderName))
                                {
                                    fileSuffix = folderName + "/" + fileSuffix;
                                }
                                // openFd throws IOException for a missing asset and for one stored
                                // compressed in the package.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileSuffix)});
                            }
                            catch (IOException e)
                            {
                                // On failure, the lookup state is cleared and the dialog is shown
                                // with a null result, which falls back to the title and
                                // description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            showTrackInfo(servicePendingTrack, null);
                                        }
                                    });
                                }

                            }
                        }
                        else
                        {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{servicePendingTrack.uri});
                        }
                    }
                }
                else
                {
                    // Without a pending item, there is nothing to fetch. Posting lets the removal
                    // run after the current show call returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(DIALOG_GET_TRACK_DETAILS);
                            }
                        });
                    }
                }
                break;


        }
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Dialogs built here are reused by showDialog until removeDialog drops them. The
        // track-info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
        // onSaveInstanceState.
        Dialog dialog = null;

        switch (id)
        {

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Audio573254.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(final DialogInterface dialog, final int whichButton)
                            {
                                // Closing by OK or by cancel clears the flag that onPrepareDialog
                                // and onSaveInstanceState check.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                AlertDialog infoDialog = builder.create();

                dialog = infoDialog;
                break;

            case DIALOG_GET_TRACK_DETAILS:
                ProgressDialog progressDialog = new ProgressDialog(Audio573254.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the lookup only when a task exists;
                        // without one the dialog simply closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_DETAILS);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the currently selected menu XML resource.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When shown, share is forced to appear as an always-visible toolbar action with its own
        // icon; otherwise it is removed from the menu.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is assigned only here, so an indicator requested earlier is replayed
        // once the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the repeat submenu entry matching getRepeatMode. OFF and any unmatched value
        // check the Off entry.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Items handled here return true. Unhandled ones go to the superclass, including both
        // shuffle entries and the repeat entries when there is no playlist.
        boolean handled = true;
        switch (id)
        {
            case R.id.refresh:
                // The position is stored before the expand, so refreshList restores it once the
                // new list arrives.
                saveListPosition();

                expandPlaylist();
                // Set up Analytics for this event
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio573254");
                break;
            case R.id.share:
                // Text priority: while the service is active, its now-playing text (unless it
                // equals no_track) plus a remote item's URI. Otherwise the local current item is
                // described. If both are empty, the theme name is used through listening_to.
                String text = "";
                if (audioService != null && audioService.isActive())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += serviceItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                break;
            case R.id.goto_current_track:
                // Only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    // Sent only with a known service, since the intent's action and target come
                    // from the service object.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the track index and the group id the action, as
        // onCreateItemContextMenu adds them. Items with id -1 go to the superclass, and each
        // handled group returns true.
        final int id = menuItem.getItemId();
        if (id != -1)
        {
            switch (menuItem.getGroupId())
            {
                case CONTEXT_PLAY:
                case CONTEXT_PLAY_SELECTED:
                    playTrack(id);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio573254");
                    break;
                case CONTEXT_PAUSE:
                    // Pause and stop act only on the current track of the list the service is
                    // playing, and are ignored for other rows.
                    if (audioService != null && playlist != null)
                    {
                        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSameList && playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case CONTEXT_STOP:
                    if (audioService != null && playlist != null)
                    {
                        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSameList && playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case CONTEXT_RESTART:
                    // For the current track of the playing list, the service seeks to 0. With a
                    // cache service present, the stored cache progress for that URI resets to 0 in
                    // either case. Rows are redrawn only when something changed.
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSameList && playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setCacheProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setCacheProgress(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_CACHE:
                    // Only cacheable, non-live items download. The bound cache service is used
                    // directly, or else a DOWNLOAD intent with AUTOPLAY false is sent.
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(item.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_AND_PLAY:
                    // Builds a play intent for the track and wraps it in a PendingIntent with a
                    // fresh request code from IdGenerator, so it does not match an earlier pending
                    // intent. The play intent also carries a second PendingIntent that reloads the
                    // saved playlist. The play PendingIntent is then handed to the cache service
                    // with the download, through startDownload or through an AUTOPLAY download
                    // intent.
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream())
                        {
                            int requestCode = IdGenerator.nextId();
                            String itemTitle = item.title;
                            Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (playlist != null)
                            {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio573254_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty())
                            {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", itemTitle);
                            }

                            Intent loadIntent = Audio573254_PlaylistManager.createLoadIntent(this, "Audio573254_playlist.json");

                            // Gets its own request code too, so two calls never share one
                            // PendingIntent.
                            PendingIntent loadPlaylist = PendingIntent.getService(this,
                                    IdGenerator.nextId(),
                                    loadIntent,
                                    0);

                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent shows an error toast instead of starting the
                            // download.
                            if (playPendingIntent != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(item.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio573254");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_CANCEL_CACHE:
                    // Cancelling needs the bound service; no intent is sent when it is unbound.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null)
                        {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case CONTEXT_DELETE_CACHE:
                    // Deletion uses the bound service when present, or else a DELETE intent naming
                    // the item's URI.
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(item.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_RINGTONE:
                    // WRITE_SETTINGS is checked first. If it is missing, the settings-screen path
                    // runs, and setItemAsSound follows from onActivityResult.
                    if (showRingtoneOption)
                    {
                        if (canWriteSettings())
                        {
                            setItemAsSound(REQUEST_SET_RINGTONE, id);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_SET_RINGTONE, id);
                        }
                    }
                    break;
                case CONTEXT_NOTIFICATION_SOUND:
                    if (showNotificationOption)
                    {
                        if (canWriteSettings())
                        {
                            setItemAsSound(REQUEST_SET_NOTIFICATION_SOUND, id);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, id);
                        }

                    }
                    break;
                case CONTEXT_ALARM_SOUND:
                    if (showAlarmOption)
                    {
                        if (canWriteSettings())
                        {
                            setItemAsSound(REQUEST_SET_ALARM_SOUND, id);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_SET_ALARM_SOUND, id);
                        }
                    }
                    break;
                case CONTEXT_SHOW_TRACK_INFO:
                    // Storing the item before showDialog matters because onPrepareDialog reads
                    // pendingTrackItem to start the lookup.
                    if (playlist != null)
                    {
                        final AudioItem item = playlist.getItem(id);
                        if (item != null)
                        {
                            pendingTrackItem = item;
                            showDialog(DIALOG_GET_TRACK_DETAILS);
                        }
                    }
                    break;
                case CONTEXT_SHARE:
                    // An item whose description comes out empty falls back to the theme name
                    // through listening_to. A missing playlist or item shows an error toast
                    // instead of sharing.
                    if (showShareOption)
                    {
                        Intent intent = null;
                        String error = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(id);
                            if (item != null)
                            {
                                String itemText =  describeItem(item);
                                if (itemText.length() == 0)
                                {
                                    itemText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                            }
                            else
                            {
                                error = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            error = getString(R.string.error_no_playlist);
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int id = v.getId();
            if (id == R.id.play)
            {
                // Play hands the service this playlist and resumes at its current index, or at 0
                // when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(playIntent);
                    // Set up Analytics for this event
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio573254");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this list, it steps itself. Otherwise only the local
                // index moves and the rows are redrawn; nothing starts playing.
                if (isPlayingOwnPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio573254.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Mirrors prev: the service advances when it owns this list, otherwise the local
                // index moves with reason MANUAL.
                if (isPlayingOwnPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio573254.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist.ShuffleMode newMode;
                String message;
                switch (shuffleMode)
                {
                    case SEQUENTIAL:
                        newMode = Playlist.ShuffleMode.SHUFFLE;
                        message = getString(R.string.audio_shuffle_is_on);
                        break;
                    default:
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = getString(R.string.audio_shuffle_is_off);
                        break;
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.RepeatMode newMode;
                String message;
                switch (repeatMode)
                {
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

    /**
     * Group ids for context menu items. onContextItemSelected switches on the group, with the
     * track index in the item id. onCreateItemContextMenu adds the RINGTONE, NOTIFICATION_SOUND,
     * ALARM_SOUND and SHARE groups.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_AND_PLAY = 11;
    private static final int CONTEXT_CACHE = 12;
    private static final int CONTEXT_CANCEL_CACHE = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_SELECTED = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESTART = 18;
    private static final int CONTEXT_DELETE_CACHE = 19;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id)
    {
        // Entries are added only for a valid index. The header is the item's title, or a generic
        // title when the item is null, and the ringtone entry also requires telephony.
        if (playlist != null && playlist.isValidIndex(id))
        {
            AudioItem httpItem = playlist.getItem(id);
            if (httpItem != null)
            {
                menu.setHeaderTitle(httpItem.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasTelephony())
            {
                menu.add(CONTEXT_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption)
            {
                menu.add(CONTEXT_NOTIFICATION_SOUND, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption)
            {
                menu.add(CONTEXT_ALARM_SOUND, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption)
            {
                menu.add(CONTEXT_SHARE, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Drops every broadcast while the service plays another list. STATE_CHANGED redraws rows.
     * POSITION_CHANGED sets the seek bar's maximum from the service duration and its progress from
     * SEEK_POSITION. ERROR shows the message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        /**
         * Receives broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {

            final String action = intent.getAction();
            if (!isPlayingOwnPlaylist())
            {
                return;
            }
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                final int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);


                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action))
            {
                // Looked up here because onStop nulls it, and the first position update after a
                // start restores the reference.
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
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService; neither branch acts on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        /**
         * Receives broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        /**
         * Receives broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles cache records with the files on disk and with playback state for every track of
     * the activity's playlist. It returns whether any record changed, so onPostExecute redraws the
     * list. Both loops check isCancelled before each track.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio573254 activity;

        @Override
        protected Object doInBackground(Object... params)
        {
            Playlist playlist = activity.playlist;
            boolean listChanged = false;
            if (playlist != null && activity.cacheService != null)
            {
                AudioCacheService cacheService = activity.cacheService;
                boolean cacheAppSettings = CachePreferences.isCacheEnabled();
                boolean autoCachePlaylist = CachePreferences.isAutoDownloadEnabled();

                // With a service, the pass also updates playback states. Without one, only the
                // downloaded flags are reconciled.
                if (activity.audioService != null)
                {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistPlaying? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String itemId = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.isInCache(itemId))
                            {
                                //check if item is marked cached
                                CacheItem cacheItem = cacheService.getCacheItem(itemId);
                                // A record marked downloaded loses the flag when caching is off or
                                // its file is missing.
                                if (cacheItem.downloaded)
                                {
                                    //mark as not cached
                                    if (!(cacheAppSettings && activity.isCacheFileFound(cacheItem.fileName)))
                                    {
                                        cacheService.markDownloaded(itemId, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    //restore cache state
                                    if (cacheAppSettings && activity.isCacheFileFound(cacheItem.fileName))
                                    {
                                        cacheService.markDownloaded(itemId, true);
                                    }
                                    else
                                    {
                                        cacheService.setCacheStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED record of a cacheable, non-live
                                // item starts downloading.
                                if (autoCachePlaylist && state == CacheItem.CacheState.QUEUED)
                                {
                                    //start download
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        cacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !isCurrentItem))
                                {
                                    cacheService.setCacheStatus(itemId, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The current item of the playing list gets STREAMING, PLAYING or
                            // PAUSED from the service state. Any other service state skips it
                            // without counting a change.
                            if (isPlaylistPlaying && isCurrentItem)
                            {
                                //set state to (paused|playing)
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheService.setCacheStatus(itemId, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setCacheStatus(itemId, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheService.setCacheStatus(itemId, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    continue;
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++)
                    {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String itemId = item.uri;
                            if (cacheService.isInCache(itemId))
                            {
                                //check if item is marked cached
                                CacheItem cacheItem = cacheService.getCacheItem(itemId);
                                // Without a service, unchanged records are skipped with continue,
                                // and the rest count as changes at the end of the block.
                                if (cacheItem.downloaded)
                                {
                                    //mark as not cached
                                    if (cacheAppSettings && activity.isCacheFileFound(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    cacheService.markDownloaded(itemId, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    //restore cache state
                                    if (cacheAppSettings && activity.isCacheFileFound(cacheItem.fileName))
                                    {
                                        cacheService.markDownloaded(itemId, true);
                                    }
                                    else
                                    {
                                        cacheService.setCacheStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }

            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            return listChanged;
        }


        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The Boolean returned by doInBackground decides the redraw, and nothing happens after
            // a cancel or when the list view is gone.
            boolean listChanged = ((Boolean)result).booleanValue();
            if (!isCancelled() && listChanged && activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();

                }
            }
        }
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
