/*
 * Runs a soundboard screen: a list of audio tracks that drives a bound playback service and an
 * audio cache service from row taps, row context menus, control buttons and the options menu. A
 * fixed playlist is built at once from resource arrays; an expandable one is loaded or expanded by
 * a playlist-manager service, which answers with local broadcasts that replace the playlist and
 * re-sync it with the playback service. Playback commands are sent as intents started on the
 * service, while the bound reference is used to read state and hand over the playlist. Setting a
 * sound, and the two-dialog track-info lookup, keep their progress in fields that outlive
 * permission, dialog and rotation callbacks.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons, and the adapter's row-click and
 * row-context-menu listener, so every user action on the list ends up in the methods of this
 * class.
 */
@SuppressWarnings("deprecation")
public class Audio269636 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * File name of the stored playlist, sent in every LOAD, EXPAND and SAVE intent and to
     * createLoadIntent, so loading, expanding, saving and the deferred load after a cache download
     * all use one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio269636_playlist.json";
    /**
     * Id set on both the resource-built playlist and the seed playlist handed to the manager
     * before expanding, so either one carries the same id when compared with the service's
     * playlist.
     */
    private static final String PLAYLIST_KEY = "Audio269636/playlist_68";
    /**
     * SharedPreferences file holding the persisted repeat mode; setRepeatMode writes to it and
     * savedRepeatMode reads from it.
     */
    private static final String PREFS_FILENAME = "com.dranenix.voicesofmlbb.SoundBoardActivity";
    /**
     * Holds a RepeatMode constant's name(); savedRepeatMode turns it back into the enum with
     * valueOf.
     */
    private static final String REPEAT_MODE_PREFS_KEY = "REPEAT_MODE";
    /**
     * On cache-service connection this name is passed to setCurrentFile, and then the name below
     * is passed to mergeAndDelete, in that order.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_MERGE_FILENAME = "Audio269636_cache.dat";

    /**
     * Launch-intent extras read in onCreate: a track index to auto-play, and a flag that turns off
     * the default auto-play of track 0.
     */
    private static final String INTENT_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String INTENT_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys for the saved-instance Bundle; onSaveInstanceState writes each and onCreate reads each
     * back, so a rotation keeps the track-info dialog text, its scroll offset, the refresh spinner
     * state and the status text.
     */
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_PENDING_TRACK_ITEM = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVED_PROGRESS_INDICATOR = "StartProgressWhenActionReady";
    private static final String SAVED_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    private static final String SAVED_LIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Key in the activity's own preferences (getPreferences) for the first fully visible row;
     * written by saveScrollPosition, read by restoreScrollPosition.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Static helper shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

    private static boolean autoPlayEnabled = true;

    // Member variables
    protected RecyclerView recyclerView;
    /**
     * Layout manager kept in a field because the scroll save and restore methods query and move it
     * directly.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist shown in the list; replaced by manager broadcasts, or by the service's own playlist
     * object when the service connects with the same playlist.
     */
    private Playlist playlist;
    private PlaylistHolder playlistLoader;
    /**
     * Bound playback service; set in playbackConnection.onServiceConnected and set to null in
     * onDestroy, so every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Bound cache service; when it is null the cache actions in onContextItemSelected fall back to
     * starting AudioCacheService with an explicit intent instead.
     */
    private AudioCacheService audioCacheService;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 means not yet set; onCreate fills it from ThemeHelper.getThemeColor, and the share
     * actions later pass it to ThemeHelper.getThemeName to build fallback text.
     */
    private int defaultTrackIndex = -1;
    /**
     * Display rotation taken in onCreate; onPause compares the current rotation with it to decide
     * whether to stop playback.
     */
    private int displayRotation = -1;
    /**
     * Track to auto-play, -1 for none; read from the launch intent and consumed once, by
     * refreshList or by the service-connection callback, whichever gets a bound service first.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch not coming from the notification; it asks for track 0 to be
     * played once the service and playlist are both ready, and is cleared after that.
     */
    private boolean autoPlayPending;
    /**
     * Last text put in the title view; saved in the Bundle and re-applied on re-creation.
     */
    private String statusText;
    /**
     * Refresh menu item, or null before the menu exists or when the refresh item was removed;
     * showRefreshAction uses the null case to defer the spinner.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Toggled on each titleBlinker tick, so the time view alternates between visible and
     * invisible.
     */
    private boolean titleVisible = false;
    private int toolbarColor;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause; while
     * true, onDestroy and onUserLeaveHint do not stop playback.
     */
    private boolean retainingInstance;
    /**
     * serviceBindRequested stops a second bindService call while the first connection is still
     * pending; serviceBound becomes true on connection; onStop clears both after unbinding.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;

    private int unusedFlagX = -536870913;
    private int unusedFlagY = -536870913;

    /**
     * Switches for the row context-menu entries and the toolbar Share action;
     * onCreateItemContextMenu, onContextItemSelected and onCreateOptionsMenu all test them, so
     * with the values here the row Share entry is never added and group 4 is ignored.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * Local broadcast manager; the three receivers below are registered with it in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handler bound to the main thread's looper, since the activity is built there; track-info
     * results go through it so dialog changes run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reused toast: created once with empty text, then only its text changes, so a quick series of
     * repeat-mode changes replaces the message instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * pendingPermissionRequest stores the sound code 1, 2 or 3 and pendingPermissionType the
     * playlist row; -1 in both means no request is pending. They carry the choice across the
     * write-settings screen and the storage permission prompt.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Whether the playlist comes from the manager rather than being built once from resources; it
     * decides refresh-menu visibility, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    // Track info dialog state
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog (id 2); showTrackInfo fills them and the Bundle keeps
     * them across re-creation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null while the progress dialog (id 3) is up, and
     * restoring a non-null one marks the dialog as showing in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared against by hasNewStatus; a stream whose URL equals it gets no new fetch.
     * volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the details dialog is meant to be on screen; its OK button and cancel both set it
     * back to false.
     */
    boolean showingTrackInfo;


    // Member methods
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // The code below looks up recycler, contentAdLayout, track_title, time_current, seekbar
        // and scrollview ids, so this layout must provide the ones outside the dialog.
        setContentView(R.layout.audio_main);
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
    protected String getActivityTypeForAnalytics() {
        // Same literal as the category argument of every Analytics.logEvent call in this class.
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269636_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the base class's delayed ad load, a banner is loaded into the content ad area;
        // onCreate also loads one there.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onStart, which registers the receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio269636_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, so the RecyclerView can skip relayout
        // of itself when the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation sees -1, as the field starts at that value.
        if (defaultTrackIndex == -1) {
            defaultTrackIndex = ThemeHelper.getThemeColor(this);
        }

        // The local flag is broader than the field: it also turns true when a lookup was still
        // pending, so the refresh interval below treats an unfinished lookup like an open dialog.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            // Absent, and so null, unless a lookup was running when the state was saved, because
            // onSaveInstanceState only writes it when non-null.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(SAVED_PENDING_TRACK_ITEM);
            if (pendingTrackItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // Puts the restored message back into the title view at once.
            if (statusText != null)
                setStatusText(statusText);
            // Restored so onCreateOptionsMenu can re-expand the refresh action when the spinner
            // was showing before re-creation.
            progressActive = savedInstanceState.getBoolean(SAVED_PROGRESS_INDICATOR);
            needRefresh = savedInstanceState.getBoolean(SAVED_REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_LIST_EXPANDABLE);
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which means no specific track is forced.
            autoPlayTrack = intent.getIntExtra(INTENT_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
        }

        // Examples: launched from the launcher gives true; re-created after rotation (Bundle
        // present) gives false; opened from the notification gives false, so a running track is
        // not replaced.
        autoPlayPending = (savedInstanceState == null
                && !fromNotification);

        // While the manager is already busy no second load is started; its result arrives later
        // through playlistReceiver. On a fresh start expandability is computed here, and only an
        // expansion in progress shows the spinner.
        if (Audio269636_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269636_track_types, R.array.Audio269636_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio269636_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Not busy: an expandable playlist is loaded through the manager, anything else is
            // built right here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269636_track_types, R.array.Audio269636_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // maxAge goes to the manager as MAX_AGE_MILLISECS: one day normally, 0 when a
                // track-info dialog or lookup is being restored.
                long maxAge = 0;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    // Refresh every 24 hours
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(maxAge);
            } else {
                // The fixed playlist is built synchronously from four parallel resource arrays and
                // shown at once. If the service is not bound yet, refreshList leaves the auto-play
                // flags for the connection callback.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio269636_track_files, R.array.Audio269636_track_titles, R.array.Audio269636_track_descriptions, R.array.Audio269636_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                // Modes come from the same helpers used everywhere else, so a repeat mode saved in
                // preferences applies to the new playlist.
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // Rotation recorded for the onPause comparison; each re-creation records it again.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and their commas, adds the URI
     * for remote items, and wraps the result in the listening_to string. Example: title "Intro",
     * artist "B", no album or year, local item gives "Intro (B)". With no title, a non-empty URI
     * is used alone.
     */
    private String describeTrack(AudioItem trackItem) {
        // Also used for sharing.
        String title = "";
        if (trackItem != null) {
            if (trackItem.title != null && trackItem.title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                title = trackItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear)
                                title += ", " + year;
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (trackItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
            } else if (trackItem.uri != null && trackItem.uri.length() > 0) {
                title = trackItem.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Asks the manager to load the stored playlist. The answer is a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, and the latter leads to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269636.PlaylistManager.action.LOAD", null, this, Audio269636_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a lookup: the task state is cleared at once, and the dialog work is posted to the
     * main-thread handler, so it runs on the UI thread whichever thread calls this method.
     */
    void showTrackInfo(final AudioItem trackItem, final DownloadResult result) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds a fresh one.
                    removeDialog(3);
                    // With no result only the title and description are kept and the other
                    // sections are emptied, so onPrepareDialog hides them.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = trackItem.description;
                    } else {
                        String line = System.getProperty("line.separator");
                        trackInfoTitle = trackItem.title;
                        // A non-empty song title goes under the track title after two line
                        // separators, e.g. "Radio" plus song "S" gives "Radio", a blank line, then
                        // "S".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle += line;
                            trackInfoTitle += line;
                            trackInfoTitle += result.getSongTitle();
                        }
                        // Non-zero status picks the online text, zero the offline one; listener
                        // counts and bitrate follow on separate lines.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += line;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += line;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += line;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += line;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = trackItem.description;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog(2) builds the dialog in onCreateDialog; every show then
                    // runs onPrepareDialog, which copies these fields into the views.
                    showDialog(2);
                    hasNewStatus(trackItem.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the service and the playlist, then persists it; currentRepeatMode prefers
     * the saved value, so the persisted copy is what the menu and later playlists use.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the new setting
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFS_KEY, repeatMode.name());
                // commit writes synchronously, so the next savedRepeatMode call already reads the
                // new value.
                editor.commit();
            }
        }

        // A null or empty message changes the mode without a toast, as the options-menu items do.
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
     * Both buttons share one listener, which tells them apart by the `which` argument; the cancel
     * listener covers back-press and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio269636.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True when newStatus is non-null and differs from lastBadHtml. Example: lastBadHtml null and
     * any stream URL gives true; the same URL as lastBadHtml gives false.
     */
    private boolean hasNewStatus(String newStatus) {
        return (newStatus != null && !newStatus.equals(lastBadHtml));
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

    /**
     * Stores the request, explains it, and on OK opens the system write-settings screen for this
     * app with request code 50; onActivityResult picks it up there. Cancel or back clears the
     * pending pair.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingPermissionType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * The view lookup is cached; playTrack and onStop reset titleView to null so the next call
     * finds the view again.
     */
    private void setStatusText(String text) {
        this.statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Same lazy lookup and caching as setStatusText, for the elapsed-time view.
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
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that the service's local path exists on disk.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getLocalPath(filename)).exists();
    }

    // Hooks for UI updates; they currently do nothing.
    private static boolean updateSeekBar() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean updateControls() {
        return false;
    }

    private static boolean updatePlaylistControls() {
        return false;
    }

    /**
     * Moves the playlist's current index and reads the row from the adapter, so the index is in
     * adapter order. Without a bound service or row item nothing is sent, though the current index
     * has already changed.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (trackItem != null) {
            if (audioService != null) {
                // The service gets this playlist before the play intent, and auto-play is turned
                // off so only the requested track starts.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Forces the next status update to find the title view again.
                titleView = null;

                // If the connection is not up, binds with the same play intent; the connection
                // callback then sets audioService.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid row, not a live stream, and
     * telephony for ringtones. Each failure shows a toast; success hands the item, folder and type
     * to SetRingtoneService, which reports back by broadcast.
     */
    private void setAsSound(int position, int type) {
        // Setting a sound requires mounted external storage.
        boolean hasAccess = true;
        if (!isExternalStorageMounted()) {
            hasAccess = false;
        }

        if (hasAccess) {
            AudioItem trackItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    trackItem = playlist.getItem(position);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need a phone; other sound types are allowed without one.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio269636.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio269636.this, SetRingtoneService.class);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three constants.
     */
    private String soundTypeName(int type) {
        int messageId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    private static String getAnalyticsEventName() {
        // Gives "soundboard_event".
        return "Soundboard".toLowerCase() + "_" + "event";
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's id, source, modes and class,
     * then starts EXPAND with the four resource array ids, asking for a save afterwards. The
     * spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269636.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio269636_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.className = getClass().getName();
        // The seed playlist is set on the manager before the service is started.
        Audio269636_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269636_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269636_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269636_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269636_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, then restores the
     * scroll. With a bound service it consumes one pending auto-play; without one the flags stay
     * set for the connection callback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269636));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // An explicit track wins over the default track 0. It plays only if the service is
            // stopped, or paused on a different playlist, and the request is dropped either way.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so autoPlayPending is left as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * The saved preference comes first; savedRepeatMode defaults a missing key to OFF, so the
     * playlist and service fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode;
        repeatMode = savedRepeatMode();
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

    /**
     * The result is always SEQUENTIAL, since the local starts with that value before the null
     * test.
     */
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
     * A missing key gives OFF; a stored string that is not a RepeatMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        // Get the saved option
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREFS_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Defaults to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * NO_POSITION, which comes for example from an empty list or when no row is fully visible, is
     * saved as 0. Called from onPause and before a manual refresh.
     */
    private void saveScrollPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and playing the same playlist as this screen; it gates
     * the service receiver and decides whether Previous and Next go to the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From Android 6.0 (API 23) changing system settings needs a grant checked by
     * Settings.System.canWrite; below that the manifest permission is enough, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = (Settings.System.canWrite(this));
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * A missing telephony manager counts as having telephony; a Wi-Fi-only device reporting
     * PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * progressActive means the spinner was asked for before the menu existed; needRefresh means
     * the Refresh item stays in the menu.
     */
    private boolean progressActive;
    private boolean needRefresh;

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu ready the refresh action view is expanded now; otherwise progressActive is set
     * and onCreateOptionsMenu calls this again once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            // Show it once the menu is created
            progressActive = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * Hands the current playlist to the manager through its static setter, then starts SAVE; the
     * PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.dranenix.voicesofmlbb.Audio269636.PlaylistManager.action.SAVE", null, this, Audio269636_PlaylistManager.class);
        service.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio269636_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * When the service's playlist differs from the old one but has the same identity as the new
     * one, the new playlist's current index moves to the service's track: by index if that row
     * still holds the service's current item, else by item, else by URI. A service playlist of a
     * different identity is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on as the current one
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // Example: service index 4 now holds another item after a reorder, and the
                    // playing item is found at row 2 of the new list, so the new current index
                    // becomes 2.
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrackItem = audioService.getCurrentItem();
                        if (serviceTrackItem != null) {
                            serviceTrackIndex = newPlaylist.indexOf(serviceTrackItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceTrackItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // Playback state is copied whenever the service had a playlist, then the new
                // playlist is handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative rows are ignored.
        int trackIndex = itemIndex;
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269636");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // The group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the
        // item id carries the row, so onContextItemSelected reads the row from getItemId.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem trackItem = playlist.getItem(itemIndex);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id is the row, group id the action. Groups 1 to 3 go through the write-settings check;
     * groups 6 and 11 to 19 are handled too. Unknown groups and id -1 go to the base class;
     * handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem trackItem = null;
        Intent intent;

        final int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 1 /* Ringtone */:
                    // With settings already writable the storage permission is checked next;
                    // otherwise the write-settings screen is requested first and the flow resumes
                    // in onActivityResult.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, itemIndex);
                        } else {
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                    break;
                case 2 /* Notification */:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, itemIndex);
                        } else {
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                    break;
                case 3 /* Alarm */:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, itemIndex);
                        } else {
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                    break;
                case 4 /* Share */:
                    if (shareMenuEnabled) {
                        // Builds the same text as the toolbar share and sends it as text/plain
                        // with ACTION_SEND.
                        String trackText = "";
                        Intent sendIntent = null;
                        if (playlist != null) {
                            trackItem = playlist.getItem(itemIndex);
                            if (trackItem != null) {
                                trackText = describeTrack(trackItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, defaultTrackIndex));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Stores the row's item and shows the progress dialog; onPrepareDialog for id 3
                // starts the actual lookup.
                case 6 /* Track info */:
                    if (playlist != null) {
                        trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download, then play: builds the play intent for AudioService and wraps it in a
                // PendingIntent that the cache service fires when the download is done. Each
                // PendingIntent gets its own IdGenerator request code, because Android reuses a
                // PendingIntent whose request code and intent match an existing one.
                case 11:
                    if (playlist != null) {
                        trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.nextId();
                                Playlist currentPlaylist = playlist;
                                String trackName = trackItem.title;

                                Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemIndex);
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269636_PlaylistManager.getActionPrefix());
                                if (trackName != null && !trackName.isEmpty()) {
                                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", trackName);
                                }

                                // A second PendingIntent, for reloading the playlist, travels
                                // inside the play intent.
                                Intent loadIntent = Audio269636_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                int requestCode2 = IdGenerator.nextId();
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, requestCode2, loadIntent, 0);

                                // Played by the cache service once the download has completed.
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                                    } else {
                                        intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", trackItem.uri);
                                        intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Soundboard", "Play", "Audio269636");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Download only: same eligibility test as group 11, but nothing plays afterwards.
                case 12:
                    if (playlist != null) {
                        trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri);
                            } else {
                                intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancel needs the bound cache service; there is no intent fallback here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Both groups just play the row, as a tap does.
                case 14:
                case 15:
                    playTrack(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269636");
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewind: the current track seeks to 0 and its cache progress resets; for other
                // rows only the cache progress resets, which needs the cache service. The list is
                // redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(playlist.getUri(itemIndex), 0);
                            }
                            needUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(itemIndex), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the row's cached file directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(trackItem.uri);
                            } else {
                                intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Plays the playlist's current index, or 0 with no playlist, and logs a Play
                // event.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio269636");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // While the service plays this list, Previous and Next go to the service;
                // otherwise only the list's own current index moves and the rows are redrawn.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    String shuffleMessage = null;
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        shuffleMessage = getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        shuffleMessage = getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step; e.g. OFF gives ONE_TRACK and the repeating-current-song message.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = currentRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Request 50 comes back from the write-settings screen. If settings are writable now and a
     * request is pending, it continues with the storage check; otherwise the pending pair is
     * cleared. The base class sees every result afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        handleStoragePermission(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    // Cancel
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If missing, it asks for it (after a
     * rationale dialog when Android says so) with the sound code as request code, and
     * onRequestPermissionsResult finishes the job. If granted, the sound is set now and the
     * pending pair cleared.
     */
    private void handleStoragePermission(int type, int index) {
        boolean hasAccess = true;

        pendingPermissionRequest = type;
        pendingPermissionType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            hasAccess = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio269636.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest holds the same sound code here,
                                        // so both request paths use codes 1 to 3.
                                        ActivityCompat.requestPermissions(Audio269636.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        if (hasAccess) {
            // 1 is ringtone, 2 notification, 3 alarm, the same mapping as
            // onRequestPermissionsResult.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Coming back from stopped: an expandable playlist is refreshed according to the manager's
     * stored status, with EXPANDED re-expanding and SAVED reloading with the one-day age; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio269636_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The request code is the sound code 1 to 3. On a grant the row in pendingPermissionType is
     * set as that sound; a denial, or the empty result of an interrupted request, does nothing.
     * The pending pair is cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int type, String permissions[], int[] grantResults) {
        switch (type) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(type, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int borderColor) {
        // -1 is ignored and keeps the previous colour.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }
    }

    /**
     * Share stays in the menu only when shareActionEnabled is true, then as a toolbar icon.
     * Refresh is kept only when needRefresh is true, and a spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Show Share as a toolbar action when enabled.
        if (shareActionEnabled) {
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

        // Keep the Refresh item only if the playlist can be refreshed.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a showRefreshAction call that arrived before refreshMenuItem existed.
            if (progressActive) {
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
        boolean success = false;
        Playlist.ShuffleMode shuffleMode;
        Intent intent;

        // Refresh saves the scroll before expanding, so the list can return to the same row. The
        // shuffle entries leave success false, so the base class receives them.
        switch (item.getItemId()) {
            case R.id.refresh:
                // Get the list
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269636");
                success = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            // Repeat entries change the mode only when a playlist exists, and show no toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio269636.this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;
            // Share text: the service's now-playing text when it is active and not the no_track
            // placeholder, plus the URI for remote items; else the current playlist row via
            // describeTrack; else a fallback with the theme name.
            case R.id.share:
                String trackText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = describeTrack(playlist.getCurrentItem());
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, defaultTrackIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                success = true;
                break;
        }

        // True for handled items; anything else is left to the base class.
        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entry for the current repeat mode; any mode other than ONE_TRACK or
     * ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        int checkId = R.id.repeat_mode_off;

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem toCheck = submenu.findItem(checkId);
                if (toCheck != null) {
                    toCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs on every showDialog. For id 3 it starts the lookup that fits the track; for id 2 it
     * copies the saved texts into the inflated views.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    // For a stream whose URL equals lastBadHtml, no new fetch is made and the
                    // dialog shows only title and description. A failed fetch records the URL
                    // there.
                    if (trackItem.type.isLiveStream()) {
                        // Connect to the URL to obtain its Shoutcast metadata
                        if ((!hasNewStatus(trackItem.uri))) {
                            // The empty result makes showTrackInfo show only the title and
                            // description.
                            showTrackInfo(trackItem, DownloadResult.empty());
                        } else {
                            pendingTrackItem = trackItem;
                            Downloader.DownloadListener listener = new Audio269636TrackDownloadListener(this, trackItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    } else {
                        // File or direct URL
                        pendingTrackItem = trackItem;
                        TrackInfoCallback listener = new Audio269636TrackInfoLoadedCallback(this, trackItem);
                        // Asset tracks are opened from the APK assets, under the playlist's folder
                        // when it is set, e.g. folder "f" and uri "a.mp3" give "f/a.mp3".
                        if (trackItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            trackInfoTask = task;

                            String filename = trackItem.uri;
                            // Prepend the folder if it exists
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + filename;
                            }
                            try {
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
                                task.execute(fileDescriptor);
                            } catch (IOException e) {
                                // On a missing asset the lookup state is cleared at once; the
                                // dialog removal and toast are posted, so they run after
                                // onPrepareDialog returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            StringBuilder builder = new StringBuilder();
                                            builder.append(trackItem.title).append(" (");

                                            builder.append(")");

                                            Toast.makeText(Audio269636.this, builder.toString(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // File (streaming) or direct URL
                            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // No pending item means nothing to fetch, so the progress dialog is removed on
                    // the next main-loop pass.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            case 2:
                // trackInfoView exists only after onCreateDialog(2) has inflated it. Each optional
                // section shows its heading, divider and text only when its text is non-empty, and
                // is GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View line;
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = "";
                        // An empty or null title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore scroll position when it is visible
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                }
                break;

        }
    }

    /**
     * Id 3 is an indeterminate progress dialog whose cancel stops the lookup and removes the
     * dialog. Id 2 inflates the details view into trackInfoView, which onPrepareDialog and
     * onSaveInstanceState both read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only matters while a task runs; the dialog is removed so the
                        // next showDialog(3) builds it anew.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                // Inflated with no parent, since the AlertDialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps onSaveInstanceState from saving a scroll
                                // offset for a closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Outside a configuration change a playing service is told to stop. Any running lookup is
     * cancelled, and the service reference is dropped before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (audioService != null
                && !retainingInstance) {
            boolean stopService = audioService.isPlaying();

            if (stopService) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio269636.this, audioService.getClass());
                startService(intent);
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Playback stops when the activity is paused at the same rotation it was created in. Example:
     * created at rotation 0, rotated to 1, pause sees 1, so playback goes on; Home pressed at
     * rotation 0 stops it. retainingInstance is reset so later decisions start fresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();

                // Stop playback unless the screen is being rotated
                if (displayRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio269636.this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * The pending item is written only when present. The scroll offset is read from the live view
     * and written only while the dialog shows; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable(SAVED_PENDING_TRACK_ITEM, pendingTrackItem);
        outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVED_PROGRESS_INDICATOR, progressActive);
        outState.putBoolean(SAVED_REFRESH_ACTION_NEEDED, needRefresh);
        outState.putBoolean(SAVED_LIST_EXPANDABLE, playlistExpandable);

        // Save status text
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the player-type preference, then binds to SoundboardService once with
     * BIND_AUTO_CREATE, which creates the service if needed. Each receiver is registered only when
     * its field is null, and onStop sets those fields back to null.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers
        IntentFilter intentFilter = null;
        if (audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269636.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio269636_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Clear cache status
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release service
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so the next use finds the views again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Android calls this during a configuration change before onDestroy, so onDestroy sees true
     * and keeps playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When the user leaves, for example with Home, a playing service is stopped unless a
     * configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null
                && !retainingInstance) {
            boolean stopService = audioService.isPlaying();

            if (stopService) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio269636.this, audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return andromoHelper.isReachable(this, "material");
    }

    /**
     * On connection, a non-empty service playlist with the same identity replaces this screen's
     * playlist object, so both share one current index and state. An empty or missing one receives
     * this screen's playlist; a different one is left alone. Pending auto-play is then consumed
     * without refreshList's stopped or paused test.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 1;
                        // updateControls returns false, so auto-play is turned off.
                        audioService.setAutoPlay(updateControls());
                        updateControls();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(updateControls());
                }
                updateControls();
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The current cache file is set before the other file is merged in, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(CACHE_MERGE_FILENAME);
            updateControls();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // playlistLoader is cleared along with the bound flag.
            cacheServiceBound = false;
            playlistLoader = null;
            updateControls();
        }
    };

    /**
     * Each run flips titleVisible, so successive ticks alternate the time view between VISIBLE and
     * INVISIBLE.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service is playing, so it stops on its own after
     * a pause or stop. A position of -1 is shown as "0:00".
     */
    private Runnable timeUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null) {
                updateSeekBar();
                return;
            }
            int currentTime = audioService.getCurrentPosition();
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                setCurrentTimeText(TimeFormatter.format(currentTime));
            } else {
                seekBar.setProgress(currentTime);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(timeUpdater, 1000);
            }
        }
    };

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist.
     * STATE_CHANGED redraws the rows, POSITION_CHANGED updates the seek bar and time, and ERROR
     * shows its message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily, and its maximum is reset to the service's
                // duration on each position update.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int currentTime = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    updateSeekBar();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Write a message in the title bar
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Receives the success and error broadcasts of SetRingtoneService; neither one changes the UI
     * here.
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
     * Handles the manager's replies. LOADED and EXPANDED adopt the manager's playlist with the
     * current modes, re-sync the service and redraw the list. NOT_LOADED falls back to expanding
     * from resources. An ERROR carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasPlaying = false;
            String action = intent.getAction();
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            if ("com.dranenix.voicesofmlbb.Audio269636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                wasPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // wasPlaying is true when the service has no playlist, or one with the same
                    // identity as the list being replaced; only then is the new list handed to the
                    // service.
                    wasPlaying = (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist));
                }
                // Keep the current repeat and shuffle modes on the new playlist
                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio269636_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded playlist is saved again; the expanded case skips this
                    // because the EXPAND intent already asked for a save.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updatePlaylistControls();
                    updateSeekBar();
                    updateControls();
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The JSON was not loaded
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio269636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                wasPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    wasPlaying = (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist));
                }
                // Keep the current repeat and shuffle modes on the new playlist
                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Audio269636_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updateControls();
                }

                // The spinner shown by expandPlaylist is hidden whether or not a playlist arrived.
                hideRefreshAction();
            } else if ("com.dranenix.voicesofmlbb.Audio269636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No status updates here
            } else if ("com.dranenix.voicesofmlbb.Audio269636.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast it receives leads to updateControls.
            updateControls();
        }
    }

    /**
     * Brings each row's cache record in line with the files on disk and with the service's play
     * state, and returns whether anything changed so onPostExecute can redraw. activity must be
     * set before execute, since doInBackground reads it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio269636 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean update = false;
            Playlist list = activity.playlist;
            if (list != null && activity.audioCacheService != null) {
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean hasQueue = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist currentTrack is AudioItem.empty(), so isSameAs finds no
                    // current row.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        // Checked each row, so a cancel(true) from onStop ends the loop early.
                        if (isCancelled()) break;
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentTrack);
                            if (activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record marked downloaded whose file is gone, or with caching
                                // off, loses the mark. A DOWNLOADED state without the mark gains
                                // it when the file exists and caching is on, and is reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.markDownloaded(url, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued rows start downloading only when auto-download is
                                // enabled. A PLAYING or STREAMING mark on a row the service is not
                                // playing becomes STOPPED.
                                if (hasQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // No longer playing this item
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left as is when stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the downloaded-flag reconciliation
                    // runs; play-state marks are not touched.
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled()) break;
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.markDownloaded(url, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return update;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object res) {
            // Runs on the UI thread and redraws only when the task was not cancelled and a record
            // changed.
            Boolean update = (Boolean) res;
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
