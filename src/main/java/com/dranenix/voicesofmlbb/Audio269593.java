/*
 * Shows a soundboard list of audio tracks and drives playback through a bound audio service,
 * sending it play, pause, stop, next and previous intents and mirroring its broadcasts on screen.
 * The playlist is built from resource arrays in onCreate or, when expandable, is loaded or
 * expanded by Audio269593_PlaylistManager and handed back through PlaylistManagerReceiver. onStart
 * binds the service and registers the receivers, and onStop undoes both. Row menus set ringtone,
 * notification or alarm sounds after permission steps that carry pendingRingtoneType and
 * pendingTrackIndex across callbacks. Track details flow from progress dialog 3 through
 * showTrackInfo into dialog 2.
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
 * The activity listens for its own transport buttons and for row clicks and row context menus.
 * refreshList passes this same instance to PlaylistAdapter for all three roles, so the adapter
 * reports clicks and menu creation straight back into onItemClick and onCreateItemContextMenu.
 */
public class Audio269593 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Kept so that onSaveInstanceState can store the last status message and onCreate can put it
     * back into the track title view after recreation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission step is pending, and
     * -1 when nothing is pending. The same numbers are the context menu group ids and the runtime
     * permission request codes, so a value passes unchanged through all three.
     */
    private int pendingRingtoneType = -1;
    /**
     * Row index that goes with pendingRingtoneType. It is read back in onRequestPermissionsResult
     * and onActivityResult after the user answers, and reset to -1 together with the type.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The STREAM default only lasts until onStart, which replaces it with the stored preference
     * each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Toast toast = null;
    private int lastPosition = -536870913, lastDuration = -536870913;
    /**
     * Set in onServiceConnected and cleared in onStop or on disconnect. Together with
     * serviceBindRequested it stops onStart from binding twice while a bind is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private PlaylistHolder playlistHolder;
    /**
     * When true, whichever of refreshList or onServiceConnected first runs with both a playlist
     * and a service starts track 0 and clears the flag. onCreate resets it to false on each
     * creation.
     */
    private boolean playOnReady;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean playlistExpandable;
    private boolean showShareAction = false;
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = false;
    /**
     * Remembers a request to show the refresh progress while refreshMenuItem does not exist yet;
     * onCreateOptionsMenu replays it once the menu is built. It is saved in the bundle under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * These six strings are what dialog 2 shows; showTrackInfo fills them and onPrepareDialog
     * copies them into the views. They are saved and restored so an open details dialog survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared in isNewHtml, where a live stream uri equal to this value skips the network lookup.
     * Marked volatile so a write from a worker thread becomes visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while details dialog 2 should be on screen. The dialog's OK and cancel handlers clear
     * it; onCreate also uses it to decide how old a saved playlist may be.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the details text. onSaveInstanceState reads it from the live view and
     * onPrepareDialog posts a scroll back to it.
     */
    int trackInfoScrollY;
    private Playlist playlist;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs only when the activity is torn
     * down for a configuration change. onDestroy and onUserLeaveHint then leave playback running;
     * onPause sets it back to false.
     */
    private boolean retaining;
    /**
     * Captured in onCreateOptionsMenu so showRefreshItem and hideRefreshItem can expand or
     * collapse its action view; null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by onServiceConnected or refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation at creation. onPause compares it with the current rotation to tell a
     * rotation apart from the user leaving the screen.
     */
    private int initialRotation = -1;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted to it
     * from task callbacks runs on the UI thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible period.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Item whose details are being fetched. onSaveInstanceState stores it under
     * "GettingTrackInfo", and onCreate treats its presence as a lookup in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * -1 means not yet resolved; onCreate asks ThemeHelper once, and the value later feeds the
     * theme name used as the fallback share text.
     */
    int themeColor = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart registers all receivers through this
        // instance and onStop must unregister through the same one.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269593_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list size does not change the RecyclerView's own bounds, letting it skip relayout
        // when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // Becomes true when either the details dialog was open or a lookup item was saved. A true
        // value later passes a maximum age of 0 instead of one day to loadPlaylist.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // Each key read here must match the key written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            // setStatusText both stores the text and pushes it into the title view, so the
            // restored message is visible at once.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The default -1 means no track is to play automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnReady = false;

        // When the manager is already loading or expanding, no second load is started; its
        // broadcast will deliver the playlist. Expandability is only recomputed on a fresh start,
        // since otherwise the bundle already restored it.
        if (Audio269593_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio269593_track_types, R.array.Audio269593_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The refresh progress is shown only for an expansion. If the menu is not built yet,
            // showRefreshItem records the request in refreshPending.
            if (Audio269593_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio269593_track_types, R.array.Audio269593_track_files);
            if (playlistExpandable) {
                // a saved playlist older than a day is reloaded, unless track info is being restored
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    // 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, the same one-day limit that
                    // onRestart passes as 86400000L.
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                }
                // Keeps the refresh item in the menu so the user can force an expansion later.
                needRefreshAction = true;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays.
                // It uses the same id string that expandPlaylist gives its expander.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio269593/playlist_20";
                Playlist.PlaylistExpander expanderWithTracks = playlistExpander.addTracks(this,
                        R.array.Audio269593_track_files,
                        R.array.Audio269593_track_titles,
                        R.array.Audio269593_track_descriptions,
                        R.array.Audio269593_track_types);
                expanderWithTracks.source = Playlist.PlaylistSource.MANUAL;
                expanderWithTracks.shuffleMode = getShuffleMode();
                expanderWithTracks.repeatMode = getRepeatMode();
                expanderWithTracks.className = getClass().getName();
                playlist = expanderWithTracks.build();
                // The adapter is attached now, but the service is usually not bound yet, so a
                // pending autoPlayTrack waits for onServiceConnected.
                refreshList();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is stored for onPause; a null display leaves it at -1, which matches no
        // real rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a preference changed elsewhere takes effect when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per visible period: serviceBindRequested blocks a second request
        // before onServiceConnected sets serviceBound, and onStop clears both.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind targets SoundboardService, while onServiceConnected casts the bound object
            // to AudioService, so SoundboardService must be one through its binder. The player
            // type extra 1 is the same value this class writes into audioService.playerType.
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this,
                    SoundboardService.class);

            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null. onStop unregisters and nulls all
        // three, so a start after a stop registers fresh ones and never twice.
        if (audioServiceReceiver == null) {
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // These five actions are the results PlaylistManagerReceiver reacts to after loadPlaylist,
        // expandPlaylist or savePlaylist has started the manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dranenix.voicesofmlbb.Audio269593.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269593.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269593.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {

        super.onStop();
        // An expandable playlist is written out on each stop, unless the manager is already saving
        // or expanding, in which case it would be saving an older list in parallel.
        if (playlistExpandable) {
            if (!Audio269593_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding here pairs with the bind in onStart; audioService itself stays set until
        // onDestroy nulls it.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These cached views are dropped so they are looked up again after the next start instead
        // of pointing at stale widgets.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears refreshPending, so a stopped screen does not
        // replay an old request.
        hideRefreshItem();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists change in the background. An EXPANDED status starts a new
        // expansion, while a SAVED status reloads the file if it is younger than one day
        // (86,400,000 ms).
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio269593_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269593_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Builds the share text for one item. With title "Song", album "Alb" and year "1999" it yields
     * "Song (Alb, 1999)"; with only an artist "Art" it yields "Song (Art)". A remote item gets its
     * uri appended after a space, an item without a title falls back to its uri, and the result is
     * wrapped in the listening_to string; a null item formats that string around "".
     */
    private String getListeningText(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    s = audioItem.title + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            s += artist;
                            if (hasYear) {
                                s += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                s += year;
                            }
                        }
                    }
                    s += ")";
                } else {
                    s = audioItem.title;
                }
                // Only remote items carry a uri worth sharing, so local files and assets add
                // nothing here.
                if (audioItem.isRemote()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * Entry point once write-settings access is settled. itemType is 1, 2 or 3 and doubles as the
     * permission request code. If storage access is already granted, the sound is set at once and
     * the pending pair is cleared; otherwise the pair waits for onRequestPermissionsResult.
     */
    private void requestRingtoneSet(int itemType, final int position) {
        pendingRingtoneType = itemType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(Audio269593.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first; OK
            // requests the permission with pendingRingtoneType as the code, and Cancel, Back or
            // any other button clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio269593.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio269593.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio269593.this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        itemType);

            }
        } else {
            // An itemType outside 1 to 3 sets nothing but still clears the pending pair.
            switch (itemType) {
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
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending sound type, for example code 2 with a granted result
        // sets the notification sound on pendingTrackIndex. A denial or an empty result does
        // nothing; other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handled by the superclass, so a stale
        // request cannot be replayed later.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        // Checks the radio item that matches the current repeat mode each time the menu is shown;
        // OFF and any unlisted mode map to repeat_mode_off.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            MenuItem subItem;
            if (subMenu != null) {
                repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // The share text comes from the active service first, skipping the no_track
            // placeholder and adding a remote item's uri. Without an active service it comes from
            // the playlist's current item, and if both give nothing, from the theme name.
            case R.id.share: {
                String listening = "";

                if (audioService != null && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listening.length() > 0) {
                            listening = listening + " ";
                        }
                        listening = listening + audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        listening = getListeningText(audioItem);
                    }
                }
                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(shareIntent);
                consumed = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                consumed = true;
            }
            break;
            // The list position is saved before expanding, because the new playlist replaces the
            // adapter contents and refreshList then restores the saved position.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269593");
                consumed = true;
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
            }
            break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;
            // Each repeat choice is handled only when a playlist exists; otherwise consumed stays
            // false and the item falls through to the superclass.
            case R.id.repeat_mode_off: {
                Playlist.RepeatMode mode;
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                Playlist.RepeatMode mode;
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode mode;
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    consumed = true;
                }
            }
            break;
        }
        // Items not handled here, or handled without a playlist, go to the superclass.
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share item is removed from the menu unless showShareAction is set; when it is kept,
        // it is forced onto the toolbar with a share icon.
        if (showShareAction) {
            MenuItem bi = menu.findItem(R.id.share);
            if (bi != null) {
                bi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (bi != null) {
                    bi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    bi.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured for showRefreshItem; a request recorded before the menu
        // existed is replayed now. Without needRefreshAction the item is removed and the reference
        // cleared, so showRefreshItem only records refreshPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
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
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // Transport buttons talk to the service through startService intents using the action
        // names the service itself reports, so this activity does not hard-code them. Each branch
        // checks audioService, which is null until the bind completes.
        int id = v.getId();
        if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play intent, and the track index
                // is the playlist's current index, or 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269593");
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous goes to the service. Otherwise only
            // the local cursor moves back and the rows redraw to show the new selection, and no
            // audio starts.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                String msg = getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                String msg = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Tapping the repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // showing a short message for the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            String msg;
            switch (mode) {
                case OFF:
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    break;
                case ONE_TRACK:
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    break;
                case ALL_TRACKS:
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A lookup in progress is saved so onCreate knows to keep a zero maximum age for the
        // playlist.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live details view only while it is showing; otherwise
        // the last known trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // This callback runs only when the activity is destroyed for a configuration change, so
        // the flag tells onDestroy that playback should survive.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Playback stops when the activity pauses with the same rotation it was created with. For
        // example, created at rotation 0 and paused at rotation 1 means a rotation, so playback
        // continues; paused at rotation 0 means the user is leaving, so the stop action is sent.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                // stop playback unless the pause comes from a rotation
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (initialRotation == rotation) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
        }

        // The first fully visible row is stored so restoreListPosition can scroll back to it after
        // recreation or a playlist swap.
        saveListPosition();

        // Reset here so a later pause that is not part of a configuration change is not mistaken
        // for one.
        retaining = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user leaves through Home or a similar action; playback stops unless a
        // configuration change is under way.
        if (audioService != null && !retaining && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
        }
    }

    @Override
    public void onDestroy() {

        // Playback stops when the activity is really finishing. A retained configuration change
        // keeps it running for the new instance.
        if (audioService != null) {
            if (!retaining) {
                if (audioService.isPlaying()) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
        }

        // The running lookup is cancelled and its item dropped so no callback shows a dialog on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269593");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist pl = playlist;
        if (pl != null && pl.isValidIndex(position)) {
            AudioItem audioItem = pl.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone option is offered only on devices with a phone radio, matching the
            // check in setAsSound.
            if (canSetRingtone && hasPhoneService()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;

        // The row index comes from the item id, and a NO_POSITION value goes straight to the
        // superclass.
        int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // share
                case 4: {
                    if (canShare) {
                        Intent intent = null;
                        String toastMsg = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String sharedText = getListeningText(audioItem);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to,
                                            ThemeHelper.getThemeName(Audio269593.this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                toastMsg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            toastMsg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;

                // set as ringtone
                case 1: {
                    if (canSetRingtone) {
                        boolean permitted = canWriteSettings();
                        if (permitted) {
                            requestRingtoneSet(groupId, position);
                        } else {
                            requestWriteSettings(groupId, position);
                        }
                    }
                }
                break;

                // set as notification sound
                case 2: {
                    if (canSetNotification) {
                        boolean permitted = canWriteSettings();
                        if (permitted) {
                            requestRingtoneSet(groupId, position);
                        } else {
                            requestWriteSettings(groupId, position);
                        }
                    }
                }
                break;

                // set as alarm sound
                case 3: {
                    if (canSetAlarm) {
                        boolean permitted = canWriteSettings();
                        if (permitted) {
                            requestRingtoneSet(groupId, position);
                        } else {
                            requestWriteSettings(groupId, position);
                        }
                    }
                }
                break;

                // get track info
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

                // play
                case 14:
                case 15: {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269593");
                }
                break;

                // download and play
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator.
                                // Android returns an existing PendingIntent for an equal intent
                                // with the same code, and with flags 0 it keeps the old extras, so
                                // reused codes could start the wrong track.
                                int requestCode = IdGenerator.nextId();
                                Playlist tempList = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                                if (tempList != null) {
                                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID",
                                            tempList.id);
                                }
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio269593_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                                }
                                // A second PendingIntent, which reloads the playlist from its
                                // saved file, rides along as an extra of the play intent.
                                Intent loadIntent = Audio269593_PlaylistManager.createLoadIntent
                                        (this, "Audio269593_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(
                                        this, IdGenerator.nextId(), loadIntent, 0);
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);

                                PendingIntent startIntent = PendingIntent.getService(this,
                                        requestCode, playIntent, 0);
                                if (startIntent != null) {
                                    // A bound cache service is called directly; otherwise the
                                    // download is started through an intent with autoplay enabled
                                    // and the play PendingIntent attached.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri,
                                                false, true, startIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
                                                startIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Soundboard", "Play", "Audio269593");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

                // download
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                }
                break;

                // cancel download
                case 13: {
                    // Cancelling needs the bound cache service; without it the menu choice does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                // pause
                case 16: {
                    // Pause and stop act only when the service holds this same playlist and the
                    // chosen row is its current track; autoplay is switched off first so the
                    // service does not move on by itself.
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 1;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass()));
                            }
                        }
                    }
                }
                break;

                // stop
                case 17: {
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 1;

                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass()));
                            }
                        }
                    }
                }
                break;

                // clear progress
                case 18: {
                    // When the row is the service's current track, playback is rewound to 0 and
                    // any cached progress zeroed; for other rows only the cached progress is
                    // zeroed, which needs the cache service. Rows redraw only if something
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;

                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // delete cached file
                case 19: {
                    // Deletes the cached copy directly through a bound cache service, or through a
                    // DELETE intent carrying the uri otherwise.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            // Progress dialog shown during a lookup. Cancelling it cancels the task, drops the
            // item and removes the dialog, so the next showDialog(3) builds and prepares it again.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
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

        // Dialog 2 is filled only while showingTrackInfo is true. A missing title shows
        // track_has_no_title, and each further section appears only when its string is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = null;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider line and text are shown or hidden together, so an empty field
                // leaves no orphan heading. The same pattern repeats for album, year,
                // trackInfoShoutcast and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistTv != null) {
                        artistTv.setText(trackInfoArtist);
                        artistTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistTv != null) {
                        artistTv.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTv != null) {
                        albumTv.setText(trackInfoAlbum);
                        albumTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTv != null) {
                        albumTv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTv != null) {
                        yearTv.setText(trackInfoYear);
                        yearTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTv != null) {
                        yearTv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTv != null) {
                        shoutcastTv.setText(trackInfoShoutcast);
                        shoutcastTv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTv != null) {
                        shoutcastTv.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descTv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descTv != null) {
                        descTv.setText(trackInfoDescription);
                        descTv.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text has been laid
                        // out; scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descTv != null) {
                        descTv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup that fills dialog 2. Each path ends in showTrackInfo,
            // which removes dialog 3, either from a task callback or directly.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream uri equal to lastBadHtml is not fetched again and goes
                    // straight to showTrackInfo with an empty result. A new uri starts
                    // StreamInfoTask, whose result and error callbacks both post to the handler so
                    // the dialogs change on the UI thread.
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            @Override
                            public void onResult(final DownloadResult result) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, result);
                                    }
                                });
                            }

                            @Override
                            public void onError(String reason, int code) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // An error passes null as the result, so showTrackInfo
                                        // shows only the item's own title and description.
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoCallback callback = new Audio269593TrackInfoLoadedCallback(this, audioItem);
                    // Assets are opened by path, prefixed with the playlist folder when it is
                    // non-empty; for example folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                    // If openFd throws, the task and item are dropped and details are shown
                    // without metadata.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            String folderName = playlist.folder;
                            if (folderName != null && !"".equals(folderName)) {
                                path = folderName + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-live items are read from their uri by StreamTrackInfoTask,
                        // which reports through the same callback as the asset path.
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item there is nothing to fetch, so the progress dialog is removed in a
                // posted Runnable, after the current showDialog call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist reaches the manager through setCurrentPlaylist, not through the intent,
        // which carries only the file name; the static must be set before startService.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269593.PlaylistManager.action.SAVE", null, this,
                Audio269593_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269593_playlist.json");
        Audio269593_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setStatusText(String message) {
        statusText = message;
        // The title view is looked up lazily and cached; onStop and playTrack null the cache so
        // the next call finds the current view.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set before anything else so the playlist points at this row
            // even when no service is bound yet to play it.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a missing adapter or item plays nothing.
        AudioItem audioItem = adapter != null ?
                (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                // If the binding was lost, the play intent is reused to bind again so later
                // controls reach the service.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setAsSound(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, index valid, not a live
        // stream, and for ringtones a phone radio. Each failure shows its own toast; only when all
        // pass do the item, folder and type go to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three types used in setAsSound.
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Always returns "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Starts a background expansion. An empty expander with this screen's id, source and modes
     * becomes the manager's current playlist; the intent carries the four resource array ids, the
     * file name and a save-after-expanding flag. The refresh progress stays up until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269593.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269593_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio269593/playlist_20";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio269593_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269593_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269593_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269593_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269593_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269593_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes the receiver
     * fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269593.PlaylistManager.action.LOAD", null,
                this, Audio269593_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269593_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void refreshList() {
        RecyclerView.Adapter adapter;
        if (recyclerView == null) {
            return;
        }
        adapter = recyclerView.getAdapter();
        // The adapter is created once with this activity as all three listeners; later calls only
        // swap its playlist, keeping its state.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio269593);
            recyclerView.setAdapter(adapter);
        } else {
            ((PlaylistAdapter) adapter).setPlaylist(playlist);
        }
        restoreListPosition();

        // Autoplay never interrupts other audio. A pending autoPlayTrack or playOnReady plays only
        // when the service is stopped, or paused on a different playlist. autoPlayTrack is reset
        // even when nothing was started, so it is used at most once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnReady) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(0);
                }
            }
            playOnReady = false;
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected when the service already plays a playlist from the same source.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches the activity's current one, no index is
                // carried over. Otherwise a different source returns without handing anything to
                // the service.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's own cursor is used if it still points at the item the service
                    // is playing. Otherwise the playing item is searched in the new list, first as
                    // an item, then by uri. For example, if an insertion moved the playing track
                    // from row 4 to 5, the search finds 5.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list shows playing or paused
                // correctly once handed over.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 1;
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. Since getSavedRepeatMode reads with OFF as its default, it
        // returns null only when the preferences object is null, and only then do the playlist,
        // the service or OFF decide. An unknown stored name makes valueOf throw.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode;
        // This preference file and key are the ones setRepeatMode writes.
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class, so the list position does not mix with
        // other screens.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; when no row is fully visible, NO_POSITION is
            // replaced by 0. commit writes synchronously, so the value is on disk before the
            // activity goes away.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service holds the same
     * playlist; buttons and receivers use it to decide whether service events concern this screen.
     */
    private boolean isPlayingThisPlaylist() {
        boolean bPlayingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                bPlayingThisPlaylist = true;
            }
        }
        return bPlayingThisPlaylist;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionBarColor) {
        // -1 from the toolbar means no swatch colour, so the previous colour is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    private boolean canWriteSettings() {
        boolean permitted;
        // From Android M on, changing system sounds needs the special write-settings access
        // checked here; earlier versions grant it at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        } else {
            permitted = true;
        }
        return permitted;
    }

    /**
     * Stores the pending sound type and row, then explains why access is needed. OK opens the
     * system screen for this package with request code 50; Cancel, Back or another button clears
     * the pending pair.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen is not relied on for its resultCode, so access is checked
        // again. If granted and a request is pending, requestRingtoneSet continues the chain;
        // otherwise the pending pair is cleared.
        if (requestCode == 50) {
            boolean permitted = canWriteSettings();
            if (permitted) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtoneSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        boolean hasService;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // Devices without a phone radio report PHONE_TYPE_NONE; a missing TelephonyManager is
            // treated as having one.
            hasService = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasService = true;
        }
        return hasService;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows its progress. Without the item yet, the
     * request is kept in refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The task and item are cleared first so a later save or cancel does not act on a finished
        // lookup.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String status = "";
                    // A null result or the shared empty result leaves only the item's title. A
                    // real result puts the song title under the item title after a blank line, and
                    // builds a status block of lines: online or offline, current and unique
                    // listeners, peak, maximum and bitrate.
                    if (result != null && result != DownloadResult.empty()) {
                        String ls = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + ls + ls + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        status = getString(result.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls;
                        status += getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners) + ls;
                        status += getString(R.string.metadata_peak_listeners, result.peakListeners) + ls;
                        status += getString(R.string.metadata_max_listeners, result.maxListeners) + ls;
                        status += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are emptied so those sections hide in dialog 2; the
                    // scroll resets to the top and showingTrackInfo is set before showDialog(2),
                    // which onPrepareDialog requires.
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null link counts as not new. Otherwise a link is new unless it equals lastBadHtml; for
     * example, with lastBadHtml null, any non-null link is new.
     */
    private boolean isNewHtml(String link) {
        boolean result = false;
        if (link != null) {
            result = !link.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * The new mode goes to the service, the playlist and the shared preference, so the menu, the
     * indicator and a later recreation all agree.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is created lazily and reused, so quick repeated taps replace its text
                // instead of queuing several messages.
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

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // the cancel listener covers Back and taps outside.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another soundboard's events do not move this seek bar.
            if (isPlayingThisPlaylist()) {
                if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                    int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                    // A state change redraws every row so play and pause markers follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        // The bar's maximum is refreshed from the service duration on every
                        // position update, because the duration can change with each track; the
                        // same position is shown as formatted time.
                        int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                        if (audioService != null) {
                            seekBar.setMax(audioService.getDuration());
                        }
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    }
                } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                    // Playback errors replace the status text in the track title view.
                    String result = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                    if (result != null) {
                        setStatusText(result);
                    }
                }
            }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playlistIsCurrent is computed before the playlist field is replaced, since the
            // comparison must use the old list. A null service playlist also counts as current.
            if ("com.dranenix.voicesofmlbb.Audio269593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsCurrent = false;

                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistIsCurrent = true;
                }
                // Repeat and shuffle modes are read before the swap and applied to the loaded
                // playlist so the user's choice survives a reload.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio269593_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // The service is synced and the rows refreshed, then the playlist is saved
                    // back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to rebuilding the playlist by expansion.
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio269593.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as for a load, without saving here, because expandPlaylist already
                // asked the manager to save after expanding; the refresh progress is then hidden.
                boolean playlistIsCurrent = false;

                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistIsCurrent = true;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio269593_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshItem();
            } else if ("com.dranenix.voicesofmlbb.Audio269593.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.dranenix.voicesofmlbb.Audio269593.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; only ERROR_EXPANDING hides the refresh
                // progress. A name that is not a PlaylistStatus makes valueOf throw.
                String statusText = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the service from the binder's reference. If the service already holds a
            // non-empty playlist from the same source, the activity adopts that instance so both
            // share cursor and state; an empty or missing service playlist is replaced by ours.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // A pending autoPlayTrack plays first and takes priority over playOnReady; both
                // flags are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnReady = false;
                } else if (playOnReady) {
                    playTrack(0);
                    playOnReady = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connection the cache service gets audio_cache.dat as its current file before
            // mergeAndDelete is called with this screen's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio269593_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistHolder = null;
        }
    };

    // toggles the visibility of the current time label
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips blinkVisible, so two runs make one visible and invisible cycle;
            // nothing happens until currentTimeView has been found.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reconciles cache records with files on disk and with playback state off the UI thread. owner
     * must be set before execute because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio269593 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean keepCachedFiles = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playlistIsCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem audioItem = null;
                    if (playlistIsCurrent) {
                        audioItem = owner.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    boolean changed = false;
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked on each row so that onStop's cancel(true) ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(audioItem);
                            if (owner.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded stays so only while caching is
                                // enabled and its file exists. With caching disabled,
                                // cachedFileExists stays false and every downloaded record is
                                // unmarked.
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = false;
                                    if (keepCachedFiles) {
                                        if (owner.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File file = new File(
                                                    owner.audioCacheService.getLocalPath(cacheItem.fileName));
                                            cachedFileExists = file.exists();
                                        }
                                    }
                                    if (!cachedFileExists) {
                                        owner.audioCacheService.markDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = false;
                                    if (keepCachedFiles) {
                                        if (owner.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File file = new File(
                                                    owner.audioCacheService.getLocalPath(cacheItem.fileName));
                                            cachedFileExists = file.exists();
                                        }
                                    }
                                    if (cachedFileExists) {
                                        owner.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setCacheStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued cacheable items that are not live
                                // streams are started.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    if (!playlistIsCurrent || !isCurrent) {
                                        owner.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service. A stopped current track is left unchanged, and continue
                            // skips the changed flag.
                            if (playlistIsCurrent && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setCacheStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setCacheStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setCacheStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }

                        }
                    }
                    result = changed;
                } else {
                    // Without a service no playback state is known, so only the file checks run.
                    boolean changed = false;
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists = false;
                                    if (keepCachedFiles) {
                                        if (owner.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File file = new File(
                                                    owner.audioCacheService.getLocalPath(cacheItem.fileName));
                                            cachedFileExists = file.exists();
                                        }
                                    }
                                    if (!cachedFileExists) {
                                        owner.audioCacheService.markDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists = false;
                                    if (keepCachedFiles) {
                                        if (owner.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            File file = new File(
                                                    owner.audioCacheService.getLocalPath(cacheItem.fileName));
                                            cachedFileExists = file.exists();
                                        }
                                    }
                                    if (cachedFileExists) {
                                        owner.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setCacheStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                    result = changed;
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object objResult) {
            // doInBackground returns a boolean, so this cast and unboxing hold; rows redraw only
            // when something changed and the task was not cancelled.
            Boolean changed = (Boolean) objResult;
            if (!isCancelled()) {
                if (changed) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // updates the seek bar and the current time while a track plays
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the field once so one run works with a single service reference.
            AudioService service = audioService;

            if (service != null) {
                if (seekBar != null) {
                    int position = service.getCurrentPosition();
                    // A position of -1 shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    // The Runnable reposts itself every 1000 ms only while the service is playing,
                    // so the loop ends on its own when playback stops or pauses.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        // Clearing trackInfoItem matters because onSaveInstanceState would store it and onCreate
        // would then treat the lookup as still running.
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
        trackInfoScrollY = 0;
    }

}
