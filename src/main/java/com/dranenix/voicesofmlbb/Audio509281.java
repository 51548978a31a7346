/*
 * Runs a soundboard screen that lists a playlist of audio tracks, plays them through a bound
 * playback service and manages their cached copies through a cache service. The playlist is either
 * built at once from resource arrays or loaded and expanded by a playlist manager service, which
 * replies with local broadcasts. The receivers then swap in the new playlist, sync the playback
 * service to it and refresh the list. Row taps, context-menu choices, toolbar items and transport
 * buttons become play, pause, stop, next, previous, download and delete intents. Setting a
 * ringtone passes through a write-settings step and a storage-permission step, and
 * pendingRequestType and pendingItemIndex carry the chosen item across those callbacks. Track
 * details come from background tasks and fill a dialog whose text and scroll position survive
 * recreation through the saved-instance bundle.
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

import com.dranenix.voicesofmlbb.Playlist.RepeatMode;
import com.dranenix.voicesofmlbb.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and indicator buttons, and refreshList
 * passes it to the PlaylistAdapter as both the row-click listener and the row context-menu
 * listener.
 */
public class Audio509281 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * Ringtone kinds sent as the RINGTONE_TYPE extra to SetRingtoneService and turned into display
     * names by getRingtoneTypeName, which throws for any value other than 1, 2 or 4.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2, RINGTONE_TYPE_ALARM = 4;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds these with the group id naming the
     * action and the item id holding the row position, and onContextItemSelected switches on the
     * group and reads the position back from the item id.
     */
    private static final int CONTEXT_MENU_RINGTONE_ITEM = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_ITEM = 2;
    private static final int CONTEXT_MENU_ALARM_ITEM = 3;
    private static final int CONTEXT_MENU_SHARE_ITEM = 4;
    private static final int CONTEXT_MENU_DETAILS_ITEM = 6;

    /**
     * Group ids for the playback and cache actions. onContextItemSelected handles them with the
     * same group and position scheme as the entries above.
     */
    private static final int CONTEXT_MENU_PLAY_ITEM = 11;
    private static final int CONTEXT_MENU_CACHE_ITEM = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL_ITEM = 13;
    private static final int CONTEXT_MENU_STREAM_ITEM = 14;
    private static final int CONTEXT_MENU_RESUME_ITEM = 15;
    private static final int CONTEXT_MENU_PAUSE_ITEM = 16;
    private static final int CONTEXT_MENU_STOP_ITEM = 17;
    private static final int CONTEXT_MENU_RESET_ITEM = 18;
    private static final int CONTEXT_MENU_DELETE_ITEM = 19;

    /**
     * Permission request codes, also stored in pendingRequestType. onRequestPermissionsResult and
     * requestPermissionThenSet map them to ringtone kinds: 1 to 1, 2 to 2 and 3 to 4.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsThenSet.
     * onActivityResult matches it to resume the pending ringtone request.
     */
    private static final int REQUEST_SET_RINGTONE_PERMISSION = 50;

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
     * or starts it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;


    private static boolean debugFlag = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last error or status message shown in the track title view. It is saved in the bundle and
     * shown again by onCreate after recreation.
     */
    private String statusText;


    // ----- AudioService-related ----- //
    private AudioService audioService;

    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a non-null field means it is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheServiceConnection once the cache service connects, and cleared when it
     * disconnects.
     */
    private boolean cacheBound;

    /**
     * Null until the cache service connects. While it is null, the cache and play-after-download
     * actions start AudioCacheService with explicit intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts are delivered only within this app's process. It is assigned in onCreate,
     * before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop, so a sync started for one visible session does not outlive
     * it.
     */
    private Audio509281.CacheSyncTask cacheTask;

    // ----- For track info ----- //
    private View trackInfoView;         // For providing access to Views in the track info
    /**
     * Scroll offset of the description inside the track info dialog. onSaveInstanceState captures
     * it, onCreate restores it and onPrepareDialog reapplies it, while a freshly shown dialog
     * starts at 0.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. setTrackInfo fills these fields, and they are written
     * to and read from the bundle so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. A non-null value makes onPrepareDialog start a lookup
     * task, and it is saved as a parcelable so a rotation during a lookup starts it again.
     */
    AudioItem pendingItem;
    /**
     * The running details lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;   // AsyncTask to download track info
    /**
     * Marked volatile so that a write from another thread is visible to the main thread.
     * isNewErrorHtml compares it with a live stream's uri, and on a match onPrepareDialog shows
     * empty details instead of starting a stream lookup.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track resources must be expanded by the playlist manager. It decides between
     * loading and immediate building in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once the service connects or the list is refreshed. onCreate
     * resets it, and each consumer clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change, so onDestroy
     * and onUserLeaveHint leave playback running. onPause clears it, and in a configuration change
     * onPause runs before the retain call.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh toolbar item only when onCreateOptionsMenu kept it. showRefreshAction and
     * hideRefreshAction expand or collapse it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a request to show the refresh spinner made while refreshMenuItem was null.
     * onCreateOptionsMenu replays it, and it is saved in the bundle under
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean refreshNeeded; // set true if playlist is potentially expandable
    /**
     * True from showTrackInfo until the dialog's OK or cancel. Saved in the bundle, it lets
     * onPrepareDialog refill the dialog after recreation and makes onCreate load the playlist with
     * a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * -1 means not yet resolved. onCreate fills it from ThemeHelper, and the share actions use its
     * theme name as the fallback text.
     */
    int themeId = -1;
    /**
     * Reread from PodcastPreferences each time the activity starts.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private int titleTextColor = -536870913;
    private int subtitleTextColor = -536870913;
    /**
     * Updated by onToolbarSwatchReady, which ignores a color value of -1.
     */
    private int toolbarColor;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. Sharing is off by default, so the per-row share entry is
     * neither added nor handled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item.
     */
    private boolean shareMenuVisible = false;

    /**
     * Display rotation recorded at the end of onCreate. onPause compares against it to tell a
     * rotation apart from leaving the screen.
     */
    private int startRotation = -1;
    /**
     * Track index read from the AutoPlayTrack launch extra, or -1 for none. Whichever of
     * onServiceConnected or refreshList runs first with a playlist and a service plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Replaced by the service's own playlist in onServiceConnected when both are the same
     * playlist, and by the manager's playlist when the load or expand broadcasts arrive.
     */
    private Playlist playlist;
    private PlaylistHolder playlistCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * serviceBinding is set before bindService and serviceBound in the connection callback.
     * onStart binds only when both are false, which avoids a second bind while one is pending, and
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connect, the service and this activity reconcile playlists. The service's copy is adopted
     * when it holds the same playlist, ours is pushed when the service holds none or an empty one,
     * and a different non-empty service playlist is left untouched. Any pending auto-play then
     * runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceReference is dereferenced and cast. A
            // null result is tolerated by the audioService null check below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with at least one item means the service may be in use. Only
                // an empty or missing service playlist is overwritten with ours.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // There is an existing service playlist and it has at least 1 item.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // If the service has our same playlist, use the service playlist
                        // and show its items.
                        playlist = servicePlaylist;
                        // The player type is set to 1 here, as in every other assignment and
                        // PLAYER_TYPE extra in this class.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        // The adapter is null if refreshList has not run yet, for example while an
                        // expandable playlist is still loading. In that case the service playlist
                        // is only stored.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // We will initialize the service with our playlist and not auto-play
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // A specific auto-play track takes precedence over the generic pending flag. The
                // return skips the track-0 start, and both requests are cleared.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared, so onStop skips unbindService for this connection.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is stored, pointed at the shared audio_cache.dat collection
     * and asked to merge and delete this activity's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // From here on, the context-menu cache actions call the service directly instead of
            // starting it with intents.
            cacheBound = true;

            // Setup a new CacheItem collection for our Activity, if needed
            audioCacheService.setCurrentFile("audio_cache.dat");

            // In case the file was not previously merged due to service being unbound
            // and the app being killed
            audioCacheService.mergeAndDelete("Audio509281_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache flag and playlistCallback are cleared together when the cache service
            // disconnects.
            playlistCallback = null;
        }
    };


    // ----- View refresh blinker ----- //
    private boolean titleBlinkState = false;  // used for blinking currentTimeView
    /**
     * Each run toggles the current-time label. For example, state false hides the label and flips
     * the state to true, and the next run shows it again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    // ------ Progress bar updater ------ //
    private final Handler handler = new Handler();
    /**
     * Copies the service's position into the seek bar and time label, then reposts itself on the
     * seek bar one second later while the service is playing. A null service or seek bar, or
     * playback that is not playing, ends the cycle.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();

                    // A position of -1 means the service has no position. The label shows 0:00,
                    // and the -1 progress falls below the seek bar's range.
                    if(currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null)
                        {
                            // The time label is looked up lazily and cached in the field. onStop
                            // leaves this field set.
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.format(currentPosition));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if(audioService.isPlaying())
                    {
                        // Continue running progress updater
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Parent class names come from a string array resource rather than code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the fixed "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio509281_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type string for analytics, matching the "Soundboard" category passed to each
        // Analytics.logEvent call in this class.
        return "Soundboard";
    }

    @Override
    protected void setContentView()
    {
        super.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false; // this is not a detail activity so we should get title and folder from files
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false; // using standard toolbar color for this activity
    }

    /**
     * Builds share text for one item, such as "Song (Artist, Album, 2001)". Empty parts are left
     * out, so title "Song" with only year "2001" gives "Song (2001)". A remote item gets " " and
     * its uri appended, an item with no title uses its uri alone, and the result is always wrapped
     * in the listening_to format string, even for a null item.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String result = "";

        if(item != null)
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

                // Only the present parts appear, in the order artist, album, year, separated by ",
                // ". The parentheses are added only when at least one part exists.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String metadataString = title + " (";
                    if (hasArtist)
                    {
                        metadataString += artist;
                        if (hasAlbum)
                        {
                            metadataString += ", " + album;
                        }
                        if (hasYear)
                        {
                            metadataString += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        metadataString += album;
                        if (hasYear)
                        {
                            metadataString += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        metadataString += year;
                    }
                    metadataString += ")";
                    title = metadataString;
                }

                // A remote item's uri is appended so the shared text carries a location someone
                // else can open.
                if (item.isRemote())
                {
                    if(title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                result = title;
            }
            else
            {
                // Without a title, the bare uri is used when present, and otherwise the result
                // stays empty before formatting.
                String fileUrl = item.uri;
                if (fileUrl != null && fileUrl.length() > 0)
                    result = item.uri;
            }
        }

        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Step two of setting a sound: it needs the external-storage write permission. The request
     * kind and row are stored first because the dialog and onRequestPermissionsResult run later
     * and read them back. If the permission is granted the sound is set at once, otherwise the
     * user is asked, either after a rationale dialog or directly with type as the request code.
     */
    private void requestPermissionThenSet(int type, int index)
    {
        pendingRequestType = type;
        pendingItemIndex = index;

        // Check if the Write permission has been granted
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingRequestType, which still
                                        // equals type here unless another request replaced it
                                        // while the dialog was showing. onRequestPermissionsResult
                                        // routes on it.
                                        ActivityCompat.requestPermissions(Audio509281.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Request declined, forget the pending request
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission has already been granted
            switch(type)
            {
                // Permission is already held, so the permission code is mapped straight to a
                // ringtone kind and the pending pair is cleared.
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAsRingtoneType(index, RINGTONE_TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setAsRingtoneType(index, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_SET_ALARM:
                    setAsRingtoneType(index, RINGTONE_TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the filename and
     * the age limit in milliseconds. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long millisecs)
    {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.action.LOAD", null,
                this, Audio509281_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio509281_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);

        startService(intent);
    }

    /**
     * The share item is either kept and shown on the toolbar or removed, depending on
     * shareMenuVisible. The refresh item is kept only when refreshNeeded is set, and then stored
     * so the spinner can be shown or hidden. The base class's three-argument overload finishes the
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareMenuVisible)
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

        if (refreshNeeded)
        {
            // A recreated activity gets a new menu item, so the reference is replaced, and a
            // spinner request made before the menu existed is replayed on it.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // if the action bar item is no longer present (due an Activity refresh),
            // need to reflect the refresh state using the new action bar item
            if (refreshInProgress) showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs before each display of the menu, so the checked repeat item follows changes made with
     * the repeat indicator button. OFF is the default id, ONE_TRACK maps to the single item and
     * ALL_TRACKS to the all item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();

                int menuItemResId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemResId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem repeatModeMenuItem = repeatMenu.findItem(menuItemResId);
                if (repeatModeMenuItem != null)
                    repeatModeMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled case sets handled and returns true. Any other id, or a repeat item chosen with
     * no playlist, goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This activity always answers this item with the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expansion so refreshList can restore it when
                // the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                // Logs a fixed category, action and label, with this activity's name as the label.
                Analytics.logEvent("Soundboard", "Refresh", "Audio509281");
                handled = true;
                break;
            }

            // Share text is chosen in this order: an active service's now-playing text, unless it
            // is the no_track placeholder, plus the uri of a remote current item; else the label
            // of our playlist's current item; else the listening_to text around the theme's app
            // name.
            case R.id.share:
            {
                String shareText = "";

                if(audioService != null && audioService.isActive())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if(shareText.length() > 0)
                            shareText += " ";
                        shareText += audioItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildTrackLabel(audioItem);
                }

                if(shareText.length() == 0)
                {
                    // If we get here, we have no track title or URL, so we use the app title
                    String appTitle = ThemeHelper.getThemeName(this, themeId);
                    shareText = getString(R.string.listening_to,appTitle);
                }

                // The plain-text send intent is started directly, so the system decides how to
                // offer the receiving apps.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    // A null toast message means the toolbar change shows no toast. The repeat
                    // indicator button passes a message instead.
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // The stop request is sent as an intent to the service's own class. The item counts as
            // handled even when no service is bound.
            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if(handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and our playlist, then persists its enum name under
     * REPEAT_MODE, where loadSavedRepeatMode reads it back. An optional message reuses one Toast
     * instance, so rapid taps replace the text instead of queueing toasts.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread. The mode is already visible
                // to later reads of these preferences.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * The item id carries the row position and the group id names the action. A position of -1
     * comes from an empty playlist and goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int pos = item.getItemId();

        if (pos == -1)
        {
            // playlist is blank
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        boolean handled = true;

        switch (item.getGroupId())
        {
            case CONTEXT_MENU_RINGTONE_ITEM:
            {
                // If the app may write system settings, it goes to the storage-permission step.
                // Otherwise the user is first sent to the write-settings screen, and
                // onActivityResult later resumes with the storage step. Both paths record the kind
                // and row for setAsRingtoneType.
                if(ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestPermissionThenSet(PERMISSIONS_REQUEST_SET_RINGTONE, pos);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(PERMISSIONS_REQUEST_SET_RINGTONE, pos);
                    }
                }
                break;
            }

            case CONTEXT_MENU_NOTIFICATION_ITEM:
            {
                if(notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestPermissionThenSet(PERMISSIONS_REQUEST_SET_NOTIFICATION, pos);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(PERMISSIONS_REQUEST_SET_NOTIFICATION, pos);
                    }
                }
                break;
            }

            case CONTEXT_MENU_ALARM_ITEM:
            {
                if(alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestPermissionThenSet(PERMISSIONS_REQUEST_SET_ALARM, pos);
                    }
                    else
                    {
                        requestWriteSettingsThenSet(PERMISSIONS_REQUEST_SET_ALARM, pos);
                    }
                }
                break;
            }

            case CONTEXT_MENU_SHARE_ITEM:
            {
                // The row's share text comes from buildTrackLabel and goes out as a plain-text
                // send intent. A missing playlist or item gives an error toast instead.
                if(shareAllowed)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            String label = buildTrackLabel(audioItem);
                            String trackPathName = label;
                            if (trackPathName.length() == 0)
                            {
                                trackPathName = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackPathName);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }

            case CONTEXT_MENU_DETAILS_ITEM:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        // onPrepareDialog for the progress dialog reads pendingItem to choose and
                        // start the lookup task, so it must be set before showDialog.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }

            // Only cacheable items that are not live streams qualify. The cache service downloads
            // the file and then fires a PendingIntent that sends PLAY to AudioService with this
            // row's index, playlist id, manager prefix, title and a second PendingIntent that
            // reloads the playlist file.
            case CONTEXT_MENU_PLAY_ITEM:
            {
                // download the selected track and play it when the download is complete
                if (playlist != null)
                {
                    audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a fresh request code. With flags 0, a
                        // PendingIntent matching an existing one's request code and intent,
                        // ignoring extras, would be reused with its old extras, so a previous
                        // row's index could play.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

                        if(currentPlaylist != null)
                        {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio509281_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        }

                        // Lets the player load our current playlist
                        Intent loadIntent = Audio509281_PlaylistManager.createLoadIntent(this, "Audio509281_playlist.json");

                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.nextId(),
                                        loadIntent,
                                        0));

                        // Started by the cache service once the download is complete
                        PendingIntent downloadIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                        if(downloadIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise the service is
                            // started with a DOWNLOAD intent carrying the uri, autoplay true and
                            // the same PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri,
                                        false, true,
                                        downloadIntent);
                            }
                            else
                            {
                                // Start the AudioCacheService now to download and play the file
                                Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", downloadIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio509281");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Downloads the file without playing it. Without a bound service, a DOWNLOAD intent
            // with autoplay false is used instead.
            case CONTEXT_MENU_CACHE_ITEM:
            {
                if(playlist != null)
                {
                    audioItem = playlist.getItem(pos);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_CACHE_CANCEL_ITEM:
            {
                // Cancelling needs the bound cache service. Without it, nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Streaming and resuming both play the row through playTrack.
            case CONTEXT_MENU_STREAM_ITEM:
            case CONTEXT_MENU_RESUME_ITEM:
            {
                playTrack(pos);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio509281");
                break;
            }

            // When the row is the current track of the service's playlist, the service seeks to 0
            // with autoplay off and the row's cache progress is zeroed. For any other row, only
            // the cache progress is zeroed, which needs the cache service. The list is redrawn
            // only if something changed.
            case CONTEXT_MENU_RESET_ITEM:
            {
                boolean updateUI = false;

                if(audioService != null && playlist != null)
                {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        // If the context menu item is the current track of the current playlist,
                        // stop audio playback and reset the playback position for the item.
                        // Otherwise just reset the playback position.
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if(audioCacheService != null)
                        {
                            audioCacheService.setCacheProgress(playlist.getUri(pos),0);
                        }

                        updateUI = true;
                    }
                    else
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.setCacheProgress(playlist.getUri(pos), 0);
                            updateUI = true;
                        }
                    }

                    if(updateUI)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            // The cached copy is deleted directly through the bound service or through a DELETE
            // intent carrying the uri.
            case CONTEXT_MENU_DELETE_ITEM:
            {
                if(playlist != null)
                {
                    audioItem = playlist.getItem(pos);

                    if(audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Only the row that is the service's current track in our own playlist is paused, and
            // the pause is sent as an intent to the service's class.
            case CONTEXT_MENU_PAUSE_ITEM:
            {
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        // if presently playing the selected item, then pause it
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());

                        startService(intent);
                    }
                }
                break;
            }

            // Stop follows the same rule as pause. Any other row, or a different service playlist,
            // leaves playback as is.
            case CONTEXT_MENU_STOP_ITEM:
            {
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        // if presently playing the selected item, then stop it
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this,
                                audioService.getClass());

                        startService(intent);
                    }
                }
                break;
            }

            default:
            {
                handled = false;

                break;
            }
        }

        if (handled)
        {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Under the Activity managed-dialog API, each id is built here once and cached until
     * removeDialog. The track info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill, and its OK and cancel paths clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int button)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            case DIALOG_GETTING_INFO:
            {
                // Cancelling the progress dialog stops the lookup, forgets the item and removes
                // the dialog, so the next details request builds and prepares a fresh one.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Stop the task being executed and remove the dialog
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });

                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);

                break;
            }
        }

        return dialog;

    }

    /**
     * True only for a non-null value that differs from lastBadHtml. For example, with lastBadHtml
     * equal to a stream's uri, the stream gets empty details instead of a new lookup.
     */
    private boolean isNewErrorHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The final step of a lookup. The task and item are cleared at once, then the dialog switch is
     * posted to the handler, which was created with the activity on the main thread. The post
     * removes the progress dialog, fills the fields, resets the scroll to the top and shows the
     * track info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * With a non-empty result, the title becomes the item title, two line separators and the
     * current song title, for example "Radio", blank line, "Tune". The status text lists online or
     * offline, current and unique listeners, peak, maximum and bitrate, one per line. Artist,
     * album and year are always cleared, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result)
    {
        String shoutcastText;
        // The result is compared by reference with DownloadResult.empty(), which is what the
        // callers pass when there is nothing to show.
        if (result != null && result != DownloadResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * For the track info dialog, every section is shown with its text when the field is non-empty,
     * and set to GONE with its heading and divider otherwise. For the progress dialog, it starts
     * the lookup that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {

                // After recreation the dialog is rebuilt before the fields are refilled from the
                // bundle. Nothing is filled unless the dialog is meant to be showing.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        String titleLabel = trackInfoTitle;
                        // An empty or missing title shows the track_has_no_title placeholder
                        // instead.
                        if (titleLabel == null || titleLabel.length() == 0)
                        {
                            titleLabel = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(titleLabel);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Restore the saved scroll position once laid out
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        // The scroll is posted to run after layout.
                                        // trackInfoScrollY is 0 for a newly shown dialog and the
                                        // saved offset after recreation.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            }

            // Live streams use StreamInfoTask with a download listener, assets use
            // AssetTrackInfoTask on an opened asset descriptor, and other items use
            // StreamTrackInfoTask on the uri. Each task is stored in infoTask so it can be
            // cancelled.
            case DIALOG_GETTING_INFO:
            {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        if (isNewErrorHtml(audioItem.uri))
                        {
                            pendingItem = audioItem;

                            Downloader.DownloadListener streamCallback = new Audio509281TrackDownloadListener(this, audioItem);

                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        }
                        else
                        {
                            // A stream whose uri matches lastBadHtml gets empty details at once,
                            // without a network lookup.
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        pendingItem = audioItem;

                        TrackInfoCallback callback = new Audio509281TrackInfoLoadedCallback(this, audioItem);

                        if (audioItem.isAsset())
                        {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            infoTask = assetTask;
                            try
                            {
                                String audioPath = audioItem.uri;
                                // The asset path is prefixed with the playlist folder when there
                                // is one. For example, folder "sounds" and uri "a.mp3" give
                                // "sounds/a.mp3", while an empty or null folder leaves "a.mp3".
                                String folder = playlist.folder;
                                String assetPath = audioPath;
                                if(folder != null && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + audioPath;
                                }
                                assetTask.execute(getAssets().openFd(assetPath));
                            }

                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the lookup is abandoned. The
                                // progress dialog is removed in a handler post, which runs after
                                // the current prepare call returns.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(DIALOG_GETTING_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamTrackInfoTask streamTrackTask = new StreamTrackInfoTask(callback);
                            infoTask = streamTrackTask;
                            streamTrackTask.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    // No pending item, for example when the dialog is re-prepared after its lookup
                    // already finished, so the progress dialog is dismissed through a post.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }


    @Override
    protected void onToolbarSwatchReady(int color, int swatchIndex)
    {
        // A color of -1 leaves the previous toolbar color in place.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be assigned before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio509281_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeId == -1)
        {
            themeId = ThemeHelper.getThemeColor(this);
        }

        boolean trackInfoPending = false;

        // trackInfoPending becomes true when the details dialog was showing or a lookup was in
        // flight, and then the playlist load below uses a max age of 0.
        if(savedInstanceState != null)
        {
            // Restores view state that was lost when the Activity was destroyed
            // such as when a configuration change occurs.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // These keys must match those written in onSaveInstanceState, including the spelling
            // of LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if(pendingItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                showStatusText(statusText);
            }

            // Start progressUpdater if it was in progress
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if(launchIntent != null)
        {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack",-1);
            launchIntent.getBooleanExtra("fromNotification",false);
        }

        autoPlayPending = false;

        // When the manager is idle, the playlist is either loaded from its saved file or built
        // right away. When it is busy, its result will arrive as a broadcast.
        if(!Audio509281_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Playlist has not yet been generated this session
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio509281_track_types,
                    R.array.Audio509281_track_files);

            // Check to see if the playlist can be expanded from urls or
            // is actually a fixed list of local media
            if(playlistExpandable)
            {
                refreshNeeded = true;
                // 86,400,000 ms is one day. The limit is one day when no track info is involved
                // and 0 when the details dialog was showing or a lookup was in flight.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;

                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                //generate playlist immediately
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same playlist id that expandPlaylist uses, so the built and expanded forms
                // of this list carry one id.
                expander.id = "Audio509281/playlist_83";

                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio509281_track_files,
                        R.array.Audio509281_track_titles,
                        R.array.Audio509281_track_descriptions,
                        R.array.Audio509281_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();

                playlist = trackExpander.build();
                // The first refreshList call creates the adapter with the new playlist.
                refreshList();
            }
        }
        else
        {
            // With no bundle, the process started fresh while the manager was busy, so whether the
            // list is expandable is recomputed. With a bundle, the restored values stand.
            if (savedInstanceState == null)
            {
                // Process started fresh without saved instance
                // state, forcing refresh of playlist.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio509281_track_types,
                        R.array.Audio509281_track_files);

                refreshNeeded = playlistExpandable;
            }

            // Check for pending playlist manager tasks
            if (Audio509281_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Compared in onPause to detect a rotation.
            startRotation = display.getRotation();
        }
    }

    /**
     * Maps the request code back to a ringtone kind and applies it to the stored row when the
     * first result is a grant. An empty result array means the request was cancelled. The pending
     * pair is cleared afterwards in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_SET_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(pendingItemIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Entries are added only for a valid row. Each carries its action as the group id and the row
     * position as the item id, with order 0. The ringtone entry also needs telephony, and the
     * header falls back to a generic title when the row has no item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist!=null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneAllowed && hasTelephony())
            {
                menu.add(CONTEXT_MENU_RINGTONE_ITEM,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if(notificationAllowed)
            {
                menu.add(CONTEXT_MENU_NOTIFICATION_ITEM,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if(alarmAllowed)
            {
                menu.add(CONTEXT_MENU_ALARM_ITEM,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed)
            {
                menu.add(CONTEXT_MENU_SHARE_ITEM,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Below API 23 (M) no write-settings grant exists, so writing is assumed possible. From M
        // on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean canWriteSettings = Settings.System.canWrite(this);
            if (canWriteSettings)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * -1 means no pending request. Both permission flows and onActivityResult read these fields,
     * and each ends by resetting them.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Step one of setting a sound: explains the write-settings need, and on OK opens the system
     * screen for this app with request code 50. The negative button and cancel both forget the
     * pending request.
     */
    private void requestWriteSettingsThenSet(int type, int index)
    {
        pendingRequestType = type;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI takes the settings screen straight to this
                                // app's entry.
                                goToSettings.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(goToSettings, REQUEST_SET_RINGTONE_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Do nothing
                                pendingRequestType = -1;
                                pendingItemIndex = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Any result code is treated the same way: canWriteSettings is rechecked after returning from
     * the settings screen. If writing is now allowed and a request is pending, the
     * storage-permission step runs; otherwise the pending request is forgotten. Every result,
     * including this one, is also passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE_PERMISSION:
            {
                // If we now have permission to write settings, request permission to
                // write files and then set the ringtone
                if (canWriteSettings())
                {
                    if (pendingRequestType != -1 && pendingItemIndex != -1)
                    {
                        requestPermissionThenSet(pendingRequestType, pendingItemIndex);
                    }
                }
                else
                {
                    // Clear the pending request if permissions didn't come through
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner into the same container onCreate uses.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Playback stops unless this destroy is part of a configuration change. Any details lookup is
     * cancelled, and the item and service references are dropped.
     */
    @Override
    public void onDestroy()
    {
        // Stop playback unless the activity is only being recreated
        if (audioService != null && !retainingConfig && audioService.isPlaying())
        {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When playing, playback stops only if the display rotation still equals the one seen in
     * onCreate. For example, started at rotation 0 and paused at rotation 1, playback continues.
     * The list scroll position is then saved and retainingConfig cleared.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (audioService != null && audioService.isPlaying())
        {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null)
            {
                int rotation = display.getRotation();
                // Only stop playback if this is not a rotation
                if (startRotation == rotation)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Only expandable playlists are rechecked. An EXPANDED manager status triggers another
     * expansion, and a SAVED status loads the file with a one-day age limit. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio509281_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Runs during a configuration change after onPause has cleared the flag, so onDestroy sees
        // true and keeps playback going.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is read live only while
     * the dialog is showing, and GettingTrackInfo is written only when a lookup is pending, so
     * onCreate gets null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Rereads the player type, binds the playback service once per start, and registers each
     * receiver only if it is not already registered.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The bind intent names SoundboardService with the START action and player type 1.
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Service state, now-playing text, position, track and error broadcasts all go to
            // AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Ringtone-set results and errors from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Every playlist manager outcome for this activity's playlist: loaded, not loaded,
            // saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved before the activity goes to the background, unless the
        // manager is already saving or expanding.
        if (playlistExpandable && !Audio509281_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // A cache sync still running is cancelled so it does not act on a stopped screen.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both binding flags, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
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
        // Cached views are dropped and looked up again on next use, and the spinner is collapsed.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The platform calls this when the user leaves by choice, for example with Home. Playback then
     * stops unless a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null && !retainingConfig && audioService.isPlaying())
        {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    // ----- Refresh item management ----- //

    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else refreshInProgress = true;
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    // ----- Playlist Management ----- //

    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = loadSavedRepeatMode();
        if(repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;

            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();

            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Starts from SEQUENTIAL, which is non-null, so this returns SEQUENTIAL, and playlists built
     * or received here get that mode.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode =  ShuffleMode.SEQUENTIAL;
        if(shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;

            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();

            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Reads the enum name that setRepeatMode stores under REPEAT_MODE, defaulting to "OFF".
     * RepeatMode.valueOf throws IllegalArgumentException for a stored name that matches no
     * constant.
     */
    private RepeatMode loadSavedRepeatMode()
    {
        RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity",Context.MODE_PRIVATE);
        if(prefs != null)
        {
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(repeatModeName);
        }
        return result;
    }

    /**
     * Builds a playlist with this activity's id, source, modes and class name, hands it to the
     * manager's static current-playlist slot, then starts EXPAND with the resource array ids, the
     * filename and a request to save afterwards. The result comes back as PLAYLIST_EXPANDED or
     * ERROR, and the spinner is shown meanwhile.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio509281_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio509281/playlist_83";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The playlist must be in the manager's slot before startService so the service finds it
        // when it handles EXPAND.
        Audio509281_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509281_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509281_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509281_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509281_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio509281_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as the click and context-menu listener,
     * or else swaps the playlist into the existing one. Then it restores the scroll and handles
     * auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                            this, this,
                            playlist,
                            R.layout.audio_list_row_audio509281
                    ));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            boolean isSameAsServicePlaylist;
            if (autoPlayTrack >= 0)
            {
                isSameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. For example, with autoPlayTrack 3 and a stopped service, track 3
                // plays, while a service paused on our own playlist is left paused. The request is
                // cleared either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                (!isSameAsServicePlaylist)))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else
            {
                // Without a pending auto-play request, nothing more happens.
                if (!autoPlayPending)
                {
                    return;
                }

                isSameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                (!isSameAsServicePlaylist)))
                {
                    playTrack(0);
                }
            }

            // Set pending playback false now, prevents double-click
            autoPlayPending = false;
        }
    }

    /**
     * Before handing newPlaylist to the service, it carries over the service's current track and
     * playback state. At both call sites playlist already refers to newPlaylist. If the service is
     * playing a different playlist, the service is left untouched and the method returns.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // The existing service playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    // Leave the service alone if it is playing another playlist
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Sync to the same track as in the service playlist for resuming playback
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if its item is the item the service
                    // reports as current. Otherwise the current item is looked up in the new
                    // playlist, first as an item and then by uri. For example, a track moved from
                    // index 5 to 2 is found at 2.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Search for a track match
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                // Search for a track location match
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // If the current track was found, sync to it for resuming playback
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state, so the service sees it in
                // the same playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Puts the current playlist in the manager's static slot before starting SAVE with the
     * filename. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.action.SAVE",
                null, this, Audio509281_PlaylistManager.class);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio509281_playlist.json");
        Audio509281_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the cache service for the local path of a cached file name and checks that the file
     * exists. With no cache service, or an empty path, the answer is false.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Telephony is assumed unless a telephony manager exists and reports PHONE_TYPE_NONE, so a
     * null manager counts as telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephonyFeature = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager!=null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasTelephonyFeature = false;
        return hasTelephonyFeature;
    }

    /**
     * Checks in order that external storage is mounted, the playlist and row exist, the item is
     * not a live stream and, for ringtones only, that the device has telephony. Each failure shows
     * a toast naming the problem. Otherwise SetRingtoneService is started with the item, the
     * playlist folder and the kind.
     */
    private void setAsRingtoneType(int index, int ringtoneType)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem audioItem = null;
                if(playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }

                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        String errorMessage = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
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
            String errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For example, kind 4 gives the alarm_sound string. Any value other than 1, 2 or 4 throws
     * IllegalArgumentException, so callers pass only these constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId;
        switch(ringtoneType)
        {
            case RINGTONE_TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(stringId);
    }

    // ---------- Listeners ---------- //

    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int viewId = view.getId();

            if(viewId == R.id.play)
            {
                if(audioService != null)
                {
                    // Start a playback
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    // Our playlist's current index is sent as the track, or 0 when there is no
                    // playlist. A playlist with no current track sends -1.
                    int trackIndex = 0;
                    if(playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio509281");
                }
            }
            else if(viewId == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if(viewId == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if(viewId == R.id.prev)
            {
                if(isCurrentPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Skip to the previous track in our own playlist
                    if (playlist != null)
                    {
                        // Only the cursor moves here. Nothing plays until the user starts
                        // playback.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                          adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.next)
            {
                if(isCurrentPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Skip to the next track in our own playlist
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(viewId == R.id.indicator_shuffle)
            {
                ShuffleMode shuffleMode = getShuffleMode();

                if(shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    String shuffleMessage = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    String shuffleMessage = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if(viewId == R.id.indicator_repeat)
            {
                // Cycle through repeat modes
                RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode each time.
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if(position < 0)
        {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio509281");
    }

    private static String getAnalyticsEventName()
    {
        // Returns "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing our own playlist. State changes
     * redraw the list, position changes move the seek bar and time label, and errors show their
     * message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isCurrentPlaylistActive()) return;

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar == null) {
                    // The seek bar is found lazily and cached. The maximum is refreshed from the
                    // service's duration before each progress update, so a track change with a
                    // different length scales correctly.
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);

                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to update
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action))
            {
                // The message also becomes statusText, so it is saved and shown again after
                // recreation.
                String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces ours with the
     * repeat and shuffle modes carried over, the service is synced and the list refreshed. A
     * missing saved playlist triggers expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is decided against the old playlist, before the swap: the service may take
                // the new one only if it has none or was using ours.
                boolean executePlayback = false;

                // Check again to make sure the audio is not playing something else now
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    // The service is empty right now or the service was using our playlist
                    executePlayback = true;
                }

                // Cache active repeat and shuffle mode before setting playlist
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio509281_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;

                    // Restore previous shuffle and repeat modes from settings to new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync service to new playlist loads
                    syncServicePlaylist(playlist);

                    // Refresh the list state with the new playlist
                    refreshList();

                    // A loaded playlist is written back through the manager. An expanded one was
                    // already asked to save by expandPlaylist.
                    savePlaylist();

                    if (executePlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if("com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if("com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean executePlayback = false;

                // Check again to make sure the audio is not playing something else now
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    // The service is empty right now or the service was using our playlist
                    executePlayback = true;
                }

                // Cache active repeat and shuffle mode before setting playlist
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio509281_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    // Restore previous shuffle and repeat modes from settings to new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync service to new playlist expanding
                    syncServicePlaylist(playlist);

                    // Refresh the list state with the new playlist
                    refreshList();

                    if (executePlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Get rid of the refresh status icon
                hideRefreshAction();
            }
            else if("com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once saved
            }
            else if("com.dranenix.voicesofmlbb.Audio509281.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");

                if(statusString != null)
                {
                    // PlaylistStatus.valueOf throws for a status name that matches no constant.
                    // Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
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

            // Neither result needs handling here
            if("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            boolean changed = false;
            if (playlist != null && audioCacheService != null)
            {
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                // With a service bound, the pass also fixes playing and streaming states and
                // starts queued downloads. Without one, only downloaded flags are checked against
                // the files.
                if (audioService != null)
                {
                    boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current item, and the STREAMING, PLAYING and PAUSED state block below is
                    // skipped.
                    AudioItem currentItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // An item marked downloaded whose file is missing, or whose
                                    // storage is unavailable, is marked not downloaded.
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        audioCacheService.markDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        audioCacheService.markDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is
                                // enabled and the item is cacheable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrent))
                                {
                                    audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When it is neither, continue
                            // leaves the stored state as is.
                            if (isServicePlaylist && isCurrent)
                            {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setCacheStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // A downloaded item whose file still exists is consistent, so
                                    // continue skips the change flag.
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    audioCacheService.markDownloaded(uri, false);
                                }
                                else
                                {
                                    // Only items in the DOWNLOADED state need a check, so the
                                    // others are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        audioCacheService.markDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ----- Helper methods ----- //

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        // The same click listener serves both buttons, so callers switch on the button id. The
        // cancel listener covers back presses and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void saveScrollPosition()
    {
        if(layoutManager != null)
        {
            // The first fully visible row is stored in this activity's private preferences under
            // listIndex. -1, meaning no row is fully visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                // In case nothing was visible, go to top
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            // Scrolls to the saved row, or to the top when none was saved.
            int listIndex = prefs.getInt("listIndex",0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }


    private void showStatusText(String statusString)
    {
        statusText = statusString;
        // The title view is found lazily. playTrack and onStop reset it to null so it is looked up
        // again.
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(statusString);
    }


    /**
     * Moves our playlist's cursor, then, if the adapter has an item there and a service is
     * connected, pushes the playlist to the service with autoplay off and sends PLAY with the
     * index. It also binds if the service is not bound. With no service, only the cursor moves.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The item is read from the adapter, so nothing plays until refreshList has created it.
        AudioItem audioItem = (adapter != null)?(AudioItem)adapter.getItem(position):null;

        if(audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);

            startService(intent);

            titleView = null;

            // Binding with the PLAY intent brings the service connection in, and
            // onServiceConnected reconciles the playlists as usual.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private boolean isCurrentPlaylistActive()
    {
        // True only when the service holds our playlist. The transport buttons and the audio
        // receiver use it to decide whether service events concern this screen.
        return audioService != null && playlist != null &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private TextView titleView;
    /**
     * One Toast reused by setRepeatMode, so a new message replaces the one on screen.
     */
    private Toast toast = null;

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }
}
