/*
 * Shows one soundboard playlist in a RecyclerView and plays it through a bound audio service.
 * Buttons, list taps and menu items become service intents, and the service's local broadcasts
 * update the seek bar, the time label, the title area and the list rows. The playlist is either
 * built at once from resource arrays or, when it is expandable, loaded, expanded and saved by a
 * separate playlist-manager service; each of its broadcasts replaces currentPlaylist and syncs it
 * with the audio service. Context menu entries set a track as a ringtone, notification or alarm
 * sound after the needed permission steps, share it, open its track info, or control caching.
 * onStart binds the service and registers the receivers, and onStop undoes both, so service
 * updates reach this activity only between those two calls.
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

import com.dranenix.voicesofmlbb.CacheItem.CacheState;
import com.dranenix.voicesofmlbb.Playlist.AdvanceReason;
import com.dranenix.voicesofmlbb.Playlist.PlaylistExpander;
import com.dranenix.voicesofmlbb.Playlist.PlaylistSource;
import com.dranenix.voicesofmlbb.Playlist.RepeatMode;
import com.dranenix.voicesofmlbb.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio269609 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Holds the toolbar swatch colour once onToolbarSwatchReady reports one other than -1. Until
     * then it keeps the int default of zero.
     */
    private int toolbarColor;
    /**
     * -1 means the colour has not been resolved yet. onCreate fills it from ThemeHelper, and both
     * share paths use it to build their fallback "listening to" text.
     */
    int themeColor = -1;

    /**
     * Managed-dialog IDs for showDialog and removeDialog. The switches in onCreateDialog and
     * onPrepareDialog use them to pick which dialog to build or fill, so the two values must stay
     * distinct.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. Renaming a key on only
     * one side silently loses that piece of state when the activity is recreated.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Key in the shared preferences file under which setRepeatMode stores RepeatMode.name().
     * readSavedRepeatMode parses the stored text back with valueOf.
     */
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    /**
     * Key in this activity's own preferences file for the first fully visible row.
     * saveScrollPosition writes it and restoreScrollPosition reads it.
     */
    private static final String POSITION_PREFERENCE = "listIndex";
    /**
     * Intent extra carrying the track to play on start. A missing extra reads as -1, which means
     * no autoplay.
     */
    private static final String AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * File the playlist manager loads, saves and expands into. It is also passed to the reload
     * intent that the cached "download then play" action attaches.
     */
    private static final String PLAYLIST_FILENAME = "Audio269609_playlist.json";

    private static boolean enabled = true;
    /**
     * Shared by every instance. isParentReachable asks it about this activity with the "material"
     * argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last status or error message shown in the title area. It is saved and restored, so an error
     * stays visible after the screen is recreated.
     */
    private String statusText;

    /**
     * Audio service and broadcast receiver
     */
    private AudioService audioService = null;
    /**
     * Non-null exactly while it is registered: onStart creates and registers it, and onStop
     * unregisters it and clears the field. onStart relies on this to avoid registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver = null;

    /**
     * Audio cache service, bind state & synchronize task
     */
    private AudioCacheService audioCacheService = null;
    /**
     * Kept in step with cacheServiceConnection: true after it connects and false after it
     * disconnects.
     */
    private boolean cacheBound = false;
    /**
     * Background cache reconciliation task. onStop cancels and drops it so it does not keep
     * working once the screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated each time onCreateDialog builds the track-info dialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads the description's scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text. It is saved on recreation, reapplied by
     * onPrepareDialog through a posted scrollTo, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The track-info dialog's contents. showTrackInfo fills them, onPrepareDialog reads them, and
     * any empty or null one hides its section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. Non-null means a lookup is running. onSaveInstanceState
     * stores it only then, and onCreate treats its presence as hadTrackInfo.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo and by the listeners.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata lookup failed. differsFromLastBad compares against it
     * so that stream is not queried again. It is volatile because listener callbacks write it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track types require the playlist manager to build the playlist. It decides
     * whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the service and the playlist are ready. Whichever
     * path starts playback clears it, so it fires once.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs after onStop during a
     * configuration change, so onDestroy sees it as true and keeps playback going. onPause resets
     * it on the next pause.
     */
    private boolean retainingInstance;

    /**
     * View data
     **/
    protected RecyclerView recyclerView;
    /**
     * Used by saveScrollPosition and restoreScrollPosition to read and set the top row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds it, and stays null when the refresh action is removed.
     * startRefreshAnimation and stopRefreshAnimation both allow for null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred spinner request: it is set when a refresh starts before the menu exists and
     * consumed in onCreateOptionsMenu. It is also saved, so a refresh that is still running keeps
     * its spinner after rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * Current playlist with all item data
     **/
    private Playlist currentPlaylist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistHolder playlistHolder;

    /**
     * Views reused
     **/
    private SeekBar seekBar;
    /**
     * Views are looked up lazily with findViewById and cached. onStop clears seekBar and
     * trackTitleView, and playTrack clears trackTitleView, so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;


    /**
     * Controls whether Audio269609 menu items are present or not
     **/
    private boolean showRingtoneMenu = true;
    /**
     * These flags gate both whether onCreateItemContextMenu adds an entry and whether
     * onContextItemSelected acts on it. Turning one off therefore removes the entry and also
     * ignores a stale selection of it.
     */
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = false;
    /**
     * When true, the share item is shown as a toolbar action with its icon; when false,
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean showShareAction = false;

    /**
     * True while the track-info dialog should be on screen. OK and cancel clear it. It is saved,
     * and onCreate passes a max age of 0 instead of one day while it is set.
     */
    boolean showingTrackInfo;

    // Tracks blink state
    private boolean blinkOn = false;

    /**
     * Blinks the current time view
     **/
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each run flips the time label between invisible and visible, so it takes two runs
            // for one full blink. blinkOn records which half comes next; starting from false, the
            // first run hides the label.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created while the activity is constructed, so it posts to the main thread. Lookup callbacks
     * use it to run dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service's position into the seek bar and the time label, and looks the label up
     * lazily if it has not been cached. It does nothing without a service or a seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {

                final int position = audioService.getCurrentPosition();

                // -1 means no position is available. Progress is still set to -1, which
                // ProgressBar clamps to its minimum, and the label shows "0:00" instead of a
                // negative time.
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
                // Reposts itself on the seek bar every 1000 ms only while the service is playing.
                // The loop therefore ends on its own after a pause or stop and has to be posted
                // again to resume.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Display rotation captured in onCreate. onPause compares it with the current rotation to tell
     * leaving the screen apart from rotating it.
     */
    private int initialRotation = -1;
    /**
     * In-process broadcast channel. All three receivers are registered and unregistered through
     * it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set from the launch intent. It is consumed by onServiceConnected or refreshList, whichever
     * finds both the service and the playlist ready first, and reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Both receivers are non-null only while registered, which is how onStart and onStop know
     * whether there is anything to register or unregister.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Remember a sound-assignment request across the permission prompt, the rationale dialog and
     * the system settings screen. Type 1 means ringtone, 2 notification and 3 alarm; -1 means
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Single Toast instance reused for repeat mode messages
    private Toast toast = null;
    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;
    /**
     * bindRequested stops onStart from binding again between bindService and the connection
     * callback. onStop resets both flags after unbinding so the next start binds afresh.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Builds "title (artist, album, year)" from the non-empty fields and appends the URI for
     * remote items. When the title is empty it uses the URI alone. The result is always wrapped in
     * the listening_to string, so even an item with no title and no URI yields that string around
     * "".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            final String audioPath = audioItem.title;
            if (audioPath != null && audioPath.length() > 0) {
                String audioArtist = "";
                String audioAlbum = "";
                String audioComments = "";
                boolean artistFound = false;
                boolean albumFound = false;
                boolean commentsFound = false;
                audioArtist = audioItem.artist;
                audioAlbum = audioItem.album;
                audioComments = audioItem.year;
                if (audioArtist != null && audioArtist.length() > 0) {
                    artistFound = true;
                }
                if (audioAlbum != null && audioAlbum.length() > 0) {
                    albumFound = true;
                }
                if (audioComments != null && audioComments.length() > 0) {
                    commentsFound = true;
                }
                // The parenthesised part joins whichever fields are present with ", ", in artist,
                // album, year order. For example, title "Intro", album "Set" and an empty artist
                // and year give "Intro (Set)"; adding artist "Band" gives "Intro (Band, Set)".
                if (artistFound || albumFound || commentsFound) {
                    nowPlaying = audioPath + " (";
                    if (artistFound) {
                        nowPlaying += audioArtist;
                        if (albumFound) {
                            nowPlaying += ", " + audioAlbum;
                            if (commentsFound) {
                                nowPlaying += ", " + audioComments;
                            }
                        } else {
                            if (commentsFound) {
                                nowPlaying += ", " + audioComments;
                            }
                        }
                    } else if (albumFound) {
                        nowPlaying += audioAlbum;
                        if (commentsFound) {
                            nowPlaying += ", " + audioComments;
                        }
                    } else if (commentsFound) {
                        nowPlaying += audioComments;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = audioPath;
                }
                // A remote item adds a space and then its URI, so a shared text of a streamed
                // track names its source.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                // With no title, only a non-empty URI is used; otherwise the text stays empty.
                final String audioUrl = audioItem.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the request first so the permission callbacks can finish it later. With external
     * storage write already granted, it calls setItemAs at once and clears the pending values.
     * Otherwise it asks for the permission, showing the rationale dialog first when Android wants
     * one, and onRequestPermissionsResult or the dialog's cancel path completes or drops the
     * request.
     */
    private void assignSound(final int ringtoneType, final int trackPosition) {
        boolean hasWriteSettings = false;

        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface d, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type (1, 2 or 3) is the request code, so
                                        // onRequestPermissionsResult can tell from the code alone
                                        // which sound type to set.
                                        ActivityCompat.requestPermissions(Audio269609.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Clean up
                                        pendingRingtoneType = -1;
                                        pendingTrackPosition = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface d) {
                                // Clean up
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            }
            else {
                // Permission is not granted -- request it
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted.
            hasWriteSettings = true;
        }

        if (hasWriteSettings) {
            // Maps 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other value
            // sets nothing, but the pending request is still cleared below.
            switch (ringtoneType) {
                case 1:
                    setItemAs(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAs(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAs(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Request code 50 comes from requestWriteSettings. The result code is ignored and the grant is
     * read again with canWriteSettings. When the grant is there, it re-enters assignSound, which
     * may still need the storage permission; when it is not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    assignSound(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                // Permission denied
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service out of the binder and marks it bound, then reconciles playlists. A
        // service with no playlist, or an empty one, adopts the activity's list. A service holding
        // the same playlist lends its instance to the activity. A service playing a different
        // playlist is left alone. Any pending autoplay runs last, because playTrack needs the
        // service.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Bind to LocalService
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Share the activity's playlist with the service, or adopt the service's if it is the same
            if (currentPlaylist != null && audioService != null) {
                // After the same-playlist branch, the activity and the service share one Playlist
                // object, so index moves made by the service show up directly in the list.
                final Playlist servicePlaylist = audioService.getPlaylist();

                // Audio service's playlist is empty
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's playlist instance
                    currentPlaylist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    // Set playlist in adapter
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    // The adapter is switched to that shared instance too; otherwise the rows
                    // would keep drawing the old object's current index.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoplay index != -1 means do it
                if (autoPlayTrackIndex >= 0) {
                    // An explicit index wins over autoPlayFirst. Both are cleared afterwards so
                    // the autoplay fires only once, even if the service reconnects.
                    playTrack(autoPlayTrackIndex);

                    // Reset index to -1 and autoplay false
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);

                    // Reset autoplay
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing only serviceBound lets playTrack bind again. The stale audioService
            // reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Bind to LocalService
            ServiceBinder binder = (ServiceBinder) service;
            // Sets "audio_cache.dat" as the cache file and passes this activity's own cache file
            // name to mergeAndDelete. Later cache calls in this activity go through this
            // reference.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio269609_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The holder is dropped together with the cache connection.
            playlistHolder = null;
        }
    };

    /**
     * Called by the lookup listeners and fallbacks. Clearing the task and item first means a
     * cancel or save arriving later does not act on a finished lookup. The dialog work is posted
     * to the main-thread handler, because the caller's thread is not known here.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // End task and release for garbage collection
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    // Closes the progress dialog before the info dialog opens, so the two never
                    // overlap.
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    final String newLine = System.getProperty("line.separator");

                    // The check is by reference: a result counts as empty only when it is the very
                    // object DownloadResult.empty() returns. A null or empty result shows just the
                    // item title, with no statistics block.
                    if (result != null && result != DownloadResult.empty()) {
                        final String title = result.getSongTitle();
                        // A stream reporting a song title gets it two lines under the item title.
                        // For example, item "Radio" and song "Tune" give "Radio", a blank line,
                        // then "Tune".
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + title;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        final int players = result.uniqueListeners;
                        final int listeners //
                                = result.currentListeners;
                        final int peakListeners = result.peakListeners;
                        final int maxListeners = result.maxListeners;
                        // A non-zero status shows the online text and zero shows the offline text.
                        final int genuine = result.status;
                        final String status //
                                = (genuine != 0) //
                                ? getString(R.string.metadata_status_online) //
                                : getString(R.string.metadata_status_offline);
                        final int bitrate = result.bitrate;

                        // The statistics block has five lines: status, current versus unique
                        // listeners, peak, maximum and bitrate. Each line uses its own string
                        // resource.
                        trackInfoShoutcast = status + newLine //
                                + getString(R.string.metadata_current_listeners, listeners,
                                players) + newLine //
                                + getString(R.string.metadata_peak_listeners, peakListeners) + newLine //
                                + getString(R.string.metadata_max_listeners, maxListeners) + newLine //
                                + getString(R.string.metadata_bitrate, bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year here, so those three sections stay
                    // hidden. The scroll is reset so the new info opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Keeps the text so onSaveInstanceState can save it, then writes it to the title view. The
     * view is looked up again when onStop or playTrack has cleared the cached one.
     */
    private void showStatus(final String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Play hands the playlist to the service and starts it at the current index, or at 0 when
     * there is no playlist. Pause and stop are forwarded only when a service exists. Previous and
     * next go to the service only when it holds this playlist; otherwise they just move the local
     * selection and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService == null) {
                    return;
                }
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 1;
                // Each command uses the service's own action string and class, so it reaches
                // whichever service implementation is bound.
                final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

                startService(serviceIntent);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269609");

            } else if (id == R.id.pause) {
                if (audioService == null) {
                    return;
                }
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService == null) {
                    return;
                }
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // Previous and next send service commands only when isPlayingThisPlaylist holds,
                // so they never move tracks in another playlist the service may be playing.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        // Not playing this playlist: just move the selection
                        currentPlaylist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (currentPlaylist != null) {
                        // Not playing this playlist: just move the selection
                        currentPlaylist.next(AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    final ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    final ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast that
                // names the new mode.
                final RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    /**
     * Applies the mode to the service and the playlist, then saves its name. getRepeatMode reads
     * the saved value first, so it takes priority over the playlist and service copies on later
     * reads. Menu callers pass a null message to skip the toast.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        // The same preferences file name is used by readSavedRepeatMode; both must match for the
        // mode to persist.
        final SharedPreferences savedPreferences
                = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (savedPreferences != null) {
            final SharedPreferences.Editor preferencesEditor = savedPreferences.edit();
            if (preferencesEditor != null) {
                final String name = repeatMode.name();
                preferencesEditor.putString(REPEAT_MODE_PREFERENCE, name);
                // commit writes synchronously, so the mode is stored before the method returns.
                preferencesEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null) {
                if (message.length() > 0) {
                    // A single Toast is created lazily and reused with setText, so rapid taps
                    // replace the message rather than queueing a toast for each one.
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
    }


    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1 for a row being removed, are
     * ignored. Valid taps start playback and log a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269609");
    }

    /**
     * The group ID encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
     * ID carries the playlist index; onContextItemSelected decodes both. The menu is built only
     * for a valid index, and the ringtone entry appears only on devices with a cellular radio.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int index) {

        if (currentPlaylist == null) {
            return;
        }

        if (!currentPlaylist.isValidIndex(index)) {
            return;
        }

        final AudioItem audioItem = currentPlaylist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneMenu) {
            if (hasCellularRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (showNotificationMenu) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269609_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Order matters here. The RecyclerView is set up before any refreshList call, and the saved
     * state is restored before the playlist is chosen, because showingTrackInfo and hadTrackInfo
     * change the load's max age. The display rotation is captured last for onPause.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269609_activity_title);

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have a fixed size, so adapter content changes do not trigger a full relayout of the
        // list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The colour is resolved once; an instance that already has one keeps it.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // True when a lookup was in progress at save time. It forces the playlist load below to
        // use a max age of 0.
        boolean hadTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            hadTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                showStatus(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // Check intent for auto-play track
        final Intent intent = getIntent();
        // The autoplay index is only stored here. It is acted on once both the service and the
        // playlist are ready.
        if (intent != null) {
            // set autoplay track index (used once the audio service is ready)
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK_INDEX, -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so an autoPlayFirst left over from an earlier run never
        // fires.
        autoPlayFirst = false;

        // If PlaylistManager is not currently loading, see if the tracks form an expandable playlist
        if (!Audio269609_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, the track types decide the path: an expandable list is
            // loaded through the manager, and anything else is built here at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269609_track_types, R.array.Audio269609_track_files);
            if (playlistExpandable) {
                // Show refresh button
                needRefreshAction = true;

                // Load the playlist (expands automatically if necessary)
                final long maxAgeMillis = (!showingTrackInfo && !hadTrackInfo) ? (1000 * 60 * 60 * 24) : 0;
                // 1000*60*60*24 = 86,400,000 ms, one day. A max age of 0 is passed instead when
                // the track-info dialog was open or being fetched.
                loadPlaylist(maxAgeMillis);
            } else {
                // Build playlist_36 from the static track lists
                final PlaylistExpander playlistExpander = new PlaylistExpander(this);
                // Builds the list synchronously from the four parallel resource arrays, marked
                // MANUAL and given the current repeat and shuffle modes, then shows it right away.
                playlistExpander.id = "Audio269609/playlist_36";
                final PlaylistExpander tracksExpander = playlistExpander.addTracks(this, R.array.Audio269609_track_files, R.array.Audio269609_track_titles, R.array.Audio269609_track_descriptions, R.array.Audio269609_track_types);
                tracksExpander.source = PlaylistSource.MANUAL;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = getClass().getName();
                currentPlaylist = tracksExpander.build();

                // Display content
                refreshList();
            }
        } else {
            // When the manager is already busy, no new load starts; the activity waits for its
            // broadcast. The expandable flags are recomputed only on first creation, and a
            // recreated instance keeps its saved ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269609_track_types, R.array.Audio269609_track_files);
                // Show refresh button
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running from before shows the spinner, or defers it until the
            // menu exists.
            if (Audio269609_PlaylistManager.isExpanding(this)) {
                // Show spinning activity progress
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display //
                = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog wraps a freshly inflated trackInfoView, and
     * both OK and cancel clear showingTrackInfo so a recreated screen does not reopen it. The
     * progress dialog's cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case TRACK_INFO_DIALOG:
                // Inflate the layout and get views
                final LayoutInflater dialogInflater = LayoutInflater.from(this);
                trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case GET_TRACK_INFO_DIALOG:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                final String progressMessage = getString(R.string.getting_track_info);
                progressDialog.setMessage(progressMessage);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup, clears its state and removes the dialog, so
                        // the next showDialog builds a new one and onPrepareDialog starts a new
                        // lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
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

    /**
     * The share item is kept as an always-shown action only when showShareAction is set, and the
     * refresh item only when needRefreshAction is set. A spinner requested before the menu existed
     * is started here, once refreshMenuItem can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback unless the activity is only being recreated, cancels any lookup and drops the
     * service reference before the base class runs.
     */
    @Override
    public void onDestroy() {
        // Stop playing if playing
        if (audioService != null) {
            if (!retainingInstance && audioService.isPlaying()) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true. Repeat items without a playlist, shuffle items and unknown items
     * fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean retval = true;

        final int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            // Keep scroll position
            saveScrollPosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Refresh", "Audio269609");

        } else if (itemId == R.id.goto_current_track) {
            // This item only shows a toast saying there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (itemId == R.id.repeat_mode_off) {
            if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                retval = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                retval = false;
            }

        } else if (itemId == R.id.repeat_mode_all) {
            if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                retval = false;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            final ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            retval = false;

        } else if (itemId == R.id.shuffle_mode_on) {
            final ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            retval = false;

        } else if (itemId == R.id.share) {
            String nowPlaying = "";
            // The share text prefers the service's now-playing text when the service is active,
            // skipping its no_track placeholder, and appends the URI for remote items. Otherwise
            // it describes the playlist's current item. When both give nothing, the theme name is
            // used.
            if (audioService != null && audioService.isActive()) {
                final String text = audioService.getNowPlayingText();
                if (text != null) {
                    if (text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                }
                final AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
            } else {
                if (currentPlaylist != null) {
                    final int index = currentPlaylist.getCurrentIndex();
                    if (index != -1) {
                        nowPlaying = getNowPlayingText(currentPlaylist.getCurrentItem());
                    }
                }
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
            }

            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);

        } else {
            retval = false;
        }
        if (retval) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback only when the display rotation matches the one captured in onCreate, treating
     * an unrotated pause as leaving the screen. For example, created at ROTATION_0 and paused at
     * ROTATION_90, playback continues. It then saves the list's scroll position.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null) {
            if (audioService.isPlaying()) {
                final WindowManager windowManager //
                        = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
                final Display display = windowManager.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    boolean cancel = (initialRotation == rotation);
                    if (cancel) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
        }

        // Scroll position
        saveScrollPosition();

        // Reset here; onRetainCustomNonConfigurationInstance sets it again later in the same
        // configuration change, after onPause.
        retainingInstance = false;
    }

    /**
     * Refreshes a managed dialog each time it is shown. For track info, it fills the sections and
     * hides the empty ones. For the progress dialog, it starts the lookup that matches the item's
     * type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case TRACK_INFO_DIALOG:
                // A leftover dialog shown while showingTrackInfo is false is not refilled.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Set title and ensure visibility
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty title falls back to the track_has_no_title text instead of
                            // leaving a blank heading.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Hide artist if empty
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        // Each optional section hides its heading, divider line and text together,
                        // so an empty field leaves no empty row in the dialog.
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                        // Hide album if empty
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                        // Hide year if empty
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                        // Hide shoutcast if empty
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                        // Hide description if empty
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Restore the scroll position after layout
                                final ScrollView scrollView //
                                        = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted because the description's height is not
                                // known until layout; scrolling earlier would be clamped to zero.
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
                }
                break;

            case GET_TRACK_INFO_DIALOG:

                // The GET_TRACK_INFO_DIALOG case picks the lookup from the item type: known-live
                // streams use StreamInfoTask, assets read an asset file descriptor, and anything
                // else uses StreamTrackInfoTask on the URI.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // Don't check for stream metadata again if it was just found bad
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose URI matches lastBadHtml, or has a null URI, is not
                        // queried again; it shows at once with an empty result.
                        if (differsFromLastBad(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            final Downloader.DownloadListener listener = new Audio269609TrackDownloadListener(this, audioItem);
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask //
                                    .execute(new String[]{audioItem.uri});
                        } else {
                            // Stream metadata known to be unavailable
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        final TrackInfoCallback listener = new Audio269609TrackInfoLoadedCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            final AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTrackInfoTask;
                            try {
                                String fromUrl = audioItem.uri;
                                final String audioFolder = currentPlaylist.folder;
                                // A non-empty playlist folder prefixes the asset path. For
                                // example, folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; a
                                // null or empty folder uses the URI as it is.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    fromUrl = audioFolder + "/" + fromUrl;
                                }
                                final AssetFileDescriptor assetFd = getAssets().openFd(fromUrl);
                                assetTrackInfoTask //
                                        .execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // the dialog still shows the title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Continue showing info even if it might be bad
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Use generic track info using data source
                            final StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(listener);
                            trackInfoTask = streamTrackInfoTask;
                            streamTrackInfoTask //
                                    .execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item there is nothing to look up. The removal is posted so it runs
                    // after showDialog finishes preparing the progress dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing to look up: close the progress dialog
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the entry in the repeat submenu that matches getRepeatMode, so the radio group
     * reflects the saved mode each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        final MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final RepeatMode repeatMode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                final MenuItem repeatModeItem = subMenu.findItem(resourceId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ones assignSound sent. A grant sets the pending track as that sound
        // type; other codes go to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            } case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            } case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            } default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }

        // The pending request is cleared after every result, granted or not, so a later prompt
        // cannot apply an old track position.
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Acts only for expandable playlists. When the manager last expanded, it expands again; when
     * it last saved, it reloads if the saved copy is more than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // See what the playlist manager last did
            final PlaylistStatus playlistStatus = Audio269609_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload if it's been more than a day
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the coming onDestroy as part of a configuration change, so playback is not stopped.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the lookup in progress, the menu flags and the status
     * text. The scroll offset is read from the live view only while the dialog is showing;
     * otherwise it is not saved, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a lookup runs. Its presence on restore changes the playlist load's max
        // age to 0.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the soundboard service once, and registers the three local
     * receivers. Each registration is skipped while its receiver field is non-null.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the soundboard audio service
        if (!serviceBound && !bindRequested) {
            // The flag is set before bindService so that a second onStart before the connection
            // callback does not bind again.
            bindRequested = true;
            final Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            // Each filter has the DEFAULT category; the filter requires every category an incoming
            // intent carries to be listed in it.
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269609.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds and resets the bind flags, unregisters the receivers, and drops the cached
     * views. Without these steps a second onStart would double-register.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy avoids queueing a save behind one already in
        // progress.
        if (playlistExpandable && !Audio269609_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch was found, so the earlier colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Stop playback when the user leaves, unless the activity is only being recreated
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Selects the index first, so the row highlights even when playback cannot start yet. It then
     * reads the item from the adapter, hands the playlist to the service, starts play at that
     * index and binds when not bound. With no service it returns after selecting, leaving playback
     * to the autoplay path.
     */
    private void playTrack(int trackIndex) {

        // Select playlist position
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        // Without an adapter, or with an index the adapter cannot resolve, there is no item and
        // playback is not started.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem
                = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem == null || audioService == null) {
            return;
        }

        // Hand the activity's playlist to the service
        audioService.setPlaylist(currentPlaylist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);

        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Force update of track title view
        trackTitleView = null;

        // The play intent is reused for binding. bindRequested is set so onStart does not bind a
        // second time.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The group ID chooses the action and the item ID is the playlist index. An item ID of -1 and
     * unknown groups go to the base class. Every handled group returns true, even when its checks
     * skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int groupId = item.getGroupId();
        final int itemId = item.getItemId();

        // Used in group ID case statements
        Intent intent = null;
        String nowPlaying = "";
        boolean refresh = false;

        // If itemId is -1, it isn't an ID for a playlist index
        if (itemId != -1) {
            switch (groupId) {
                // The sound types first need the system write-settings permission on Android 6 and
                // later. After that, assignSound handles the storage permission and the actual
                // assignment.
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            assignSound(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            assignSound(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            assignSound(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;

                // Share builds the same text as getNowPlayingText and hands it to a chooser-free
                // ACTION_SEND. A missing item or playlist shows an error toast instead.
                case 4:
                    if (showShareMenu) {
                        if (currentPlaylist != null) {
                            final AudioItem audioItem = currentPlaylist.getItem(itemId);
                            if (audioItem != null) {
                                nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // lookup for it.
                case 6:
                    final AudioItem item2;
                    if (currentPlaylist != null) {
                        item2 = currentPlaylist.getItem(itemId);
                        if (item2 != null) {
                            trackInfoItem = item2;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(itemId);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269609");
                    break;
                // Pause and stop are sent only when the service holds this playlist and the
                // selected row is its current track, so a stale menu cannot stop another track.
                case 16:
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && currentPlaylist != null
                            && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the current track of this playlist, restart seeks to 0 and resets its cache
                // progress. For any other row, only the cache progress is reset, and only when the
                // cache service is bound. Rows are redrawn only when something changed.
                case 18:
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(currentPlaylist.getUri(itemId),
                                        0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(currentPlaylist.getUri(itemId), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            final RecyclerView.Adapter adapter
                                    = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service when there is one, or
                // otherwise by starting the cache service with a DELETE intent.
                case 19:
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {

                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Downloads a cacheable, non-live item and plays it when the download is ready.
                // The play command travels as a PendingIntent carrying the track index, the
                // playlist ID, the manager prefix, the title and a nested PendingIntent that
                // reloads the playlist file.
                case 11:
                    if (currentPlaylist != null) {
                        // Item is null if playlist index is out of range
                        final AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Generate a unique new request ID
                            final int requestId = IdGenerator.nextId();

                            // Create the play intent started once the download is ready
                            final Playlist audioList = currentPlaylist;
                            final String audioPath = audioItem.title;
                            // The intent targets AudioService directly, so playback can start even
                            // if this activity is gone when the download finishes.
                            final Intent playMediaIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playMediaIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemId);
                            playMediaIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (audioList != null) {
                                playMediaIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID",
                                        audioList.id);
                            }
                            playMediaIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio269609_PlaylistManager.getActionPrefix());
                            if (audioPath != null && !audioPath.isEmpty()) {
                                playMediaIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", audioPath);
                            }

                            // Reload playlist
                            final Intent playlistIntent //
                                    = Audio269609_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // Each PendingIntent gets a fresh request code from IdGenerator. The
                            // platform matches PendingIntents with equal intents and the same
                            // code, so reused codes could make later requests reuse an earlier
                            // one's extras.
                            playMediaIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));

                            final PendingIntent autoplayIntent //
                                    = PendingIntent.getService(this, requestId, playMediaIntent, 0);
                            if (autoplayIntent != null) {
                                // The bound cache service is called directly; without one, the
                                // same request goes out as a DOWNLOAD intent with the autoplay
                                // extras.
                                if (audioCacheService != null) {
                                    final String fromUri = audioItem.uri;
                                    audioCacheService.startDownload(fromUri, false, true,
                                            autoplayIntent);
                                } else {
                                    // Cache service not bound -- send download intent instead
                                    intent = new Intent(
                                            "com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(intent);
                                }

                                // Analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio269609");

                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;

                // Download only: the same eligibility checks apply, AUTOPLAY is explicitly false,
                // and nothing plays afterwards.
                case 12:
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                // Request download only
                                intent = new Intent(
                                        "com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                        audioItem.uri);

                                // Set autoplay state
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Cancel needs the bound cache service; without it, the selection has no effect.
                case 13:
                    if (currentPlaylist != null && audioCacheService != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Checks, in order, that external storage is mounted, that the index is valid, that the item
     * is not a live stream, and that a ringtone has a cellular radio. Only then does it start
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Each
     * failed check shows a toast.
     */
    private void setItemAs(int requestedIndex, int ringtoneType) {
        // Check if external storage is mounted -- if not, show info
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                // An out-of-range index yields no item, which shows the could-not-get-item toast.
                final AudioItem audioItem
                        = currentPlaylist.isValidIndex(requestedIndex) ? currentPlaylist
                        .getItem(requestedIndex) : null;
                if (audioItem != null) {
                    // A live stream can't be used as a sound

                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need a cellular radio
                        if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Only the ringtone type needs a radio; notification and alarm sounds
                            // still go through on devices without telephony.
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Call service to set ringtone, notification, alarm, etc.
                            final Intent intent //
                                    = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            // External storage is not mounted -- show info and do nothing
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and throws
     * IllegalArgumentException for anything else. That is why setItemAs must be given a mapped
     * RingtoneManager type, not assignSound's 1 to 3.
     */
    private String getTypeLabel(int type) {
        int resourceId;
        switch (type) {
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

    /**
     * @return event name
     */
    private static String getEventName() {
        // Returns "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Launch PlaylistManager to reload playlist
     */
    private void loadPlaylist(long milliseconds) {
        // Asks the manager to load the saved playlist file if it is no older than the given age.
        // The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
        // expandPlaylist.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269609.PlaylistManager.action.LOAD",
                null, this, Audio269609_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from an expander that carries only the ID, source,
     * modes and class name. It then passes the four resource array IDs and asks for a save after
     * expanding. The result returns as PLAYLIST_EXPANDED, which also stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269609.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio269609_PlaylistManager.class);

        final PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.id = "Audio269609/playlist_36";
        playlistExpander.source = PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();

        // The seed goes through a static setter because the intent carries only resource IDs and
        // the file name, not the playlist.
        Audio269609_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269609_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269609_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269609_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269609_track_types);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show refresh progress indicator
        startRefreshAnimation();
    }

    /**
     * Launch PlaylistManager to save the current playlist
     */
    private void savePlaylist() {
        // The playlist is handed over through the static setter before the service starts, since
        // the intent carries only the file name.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269609.PlaylistManager.action.SAVE",
                null, this, Audio269609_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio269609_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * The first call creates the adapter and later calls swap in the new playlist, so the row
     * layout is set up only once. Pending autoplay starts only when the service is stopped, or
     * paused on another playlist. An explicit index is cleared even when it does not play, and
     * without a service the autoplay waits for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Use adapter of RecyclerView to refresh its content
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio269609.this, Audio269609.this, Audio269609.this,
                    currentPlaylist, R.layout.audio_list_row_audio269609));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Scroll to the saved position
        restoreScrollPosition();

        // Start any pending auto-play when the service is stopped, or paused on another playlist
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsMatch = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayFirst) {
                boolean playlistsMatch = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Keep the service in sync with a newly loaded or expanded playlist
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Callers have already replaced currentPlaylist, so the match test compares the service's
        // list with the new one. When the contents differ but the identity is the same, the
        // playing position carries over. A different identity returns early and leaves the service
        // on its own playlist.
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(currentPlaylist)) {
                    // Only carry the position over when it is the same playlist
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is kept when it still names the playing item; otherwise
                    // the item is searched in the new list, first by item and then by URI. For
                    // example, service index 2 naming the playing item sets the new list to index
                    // 2.
                    int savedIndex = servicePlaylist.getCurrentIndex();
                    if (savedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(savedIndex), audioService.getCurrentItem())) {
                        final AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            // Find the playing item in the loaded playlist, first by item, then by URL
                            savedIndex = playlist.indexOf(currentAudioItem);
                            if (savedIndex == -1) {
                                savedIndex = playlist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }
                    // Check position validity
                    if (playlist.isValidIndex(savedIndex)) {
                        playlist.setCurrentIndex(savedIndex);
                    }
                }
                // The new list takes the service's playback state, so rows drawn from it show the
                // right play or pause state.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
        }
    }

    /**
     * The saved preference wins. Because readSavedRepeatMode defaults a missing key to OFF, it
     * returns null only when getSharedPreferences gives null; only then are the playlist, the
     * service and finally OFF consulted, in that order.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant,
     * so only RepeatMode.name() values should be written under this key.
     */
    private RepeatMode readSavedRepeatMode() {
        RepeatMode repeatMode = null;
        final SharedPreferences savedPreferences
                = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (savedPreferences != null) {
            final String name //
                    = savedPreferences.getString(REPEAT_MODE_PREFERENCE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    /**
     * Restore the scroll position
     */
    private void restoreScrollPosition() {

        // Scroll position
        SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);
        // Uses this activity's private preferences file; a missing value scrolls to row 0.
        if (savedPreferences != null) {
            final int scrollPosition = savedPreferences.getInt(POSITION_PREFERENCE, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row. When none is fully visible, NO_POSITION (-1) is stored
     * as 0, so the next restore starts at the top rather than at an invalid index.
     */
    private void saveScrollPosition() {

        if (layoutManager != null) {

            // This only returns the first *fully* visible item
            int topCompletelyVisiblePosition //
                    = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topCompletelyVisiblePosition == RecyclerView.NO_POSITION) {
                topCompletelyVisiblePosition = 0;
            }
            // Set the scroll position in the preferences
            final SharedPreferences savedPreferences = getPreferences(MODE_PRIVATE);
            if (savedPreferences != null) {
                SharedPreferences.Editor preferencesEditor = savedPreferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt(POSITION_PREFERENCE, topCompletelyVisiblePosition);
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && currentPlaylist != null && currentPlaylist.isSamePlaylist(
                audioService.getPlaylist());
    }

    /**
     * Before Android 6 (API 23) the permission is treated as held. From API 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && !Settings.System.canWrite(this)) {
            return false;
        }
        return true;
    }

    /**
     * Records the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles; cancel or any other
     * button clears the pending request.
     */
    private void requestWriteSettings(final int ringtoneType, final int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen to grant the write settings permission
                                final Intent settingsIntent
                                        = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The "package:" URI makes the settings screen open on this app's
                                // own entry.
                                settingsIntent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(settingsIntent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clean up
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        // Clean up
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons, so listeners must branch on buttonId. The
     * dialog is shown directly, not through the managed-dialog IDs.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A null URI counts as not different, so a live item without a URI skips the metadata lookup.
     */
    private boolean differsFromLastBad(String playlistUrl) {
        return playlistUrl != null && !playlistUrl.equals(lastBadHtml);
    }

    /**
     * Only a present TelephonyManager that reports PHONE_TYPE_NONE counts as having no radio. A
     * missing manager is treated as having one.
     */
    private boolean hasCellularRadio() {
        final TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Only the MEDIA_MOUNTED state counts. Read-only media and any other state report false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item available, it expands the item's action view and clears the deferred
     * flag; otherwise it sets the flag so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        // The refresh item might be null if still loading
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Try again in onCreateOptionsMenu
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a stop arriving before the menu exists cancels a pending
     * start.
     */
    private void stopRefreshAnimation() {
        // The refresh item might be null if still loading
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Static, so the lookup task holds no hidden reference to the activity. The activity field is
     * cleared after the first callback, so only one of onResult and onError has an effect.
     */
    private static class StreamTaskListener implements Downloader.DownloadListener {

        final AudioItem item;
        Audio269609 activity;

        private StreamTaskListener(final Audio269609 audioActivity, final AudioItem audioItem) {
            activity = audioActivity;
            item = audioItem;
        }

        /**
         * showTrackInfo already clears trackInfoTask; it is cleared again here before the
         * reference to the activity is released.
         */
        @Override
        public final void onResult(DownloadResult result) {
            if (activity != null) {
                activity.showTrackInfo(item, result);

                activity.trackInfoTask = null;

                // Release the activity reference
                activity = null;
            }
        }

        /**
         * Records the failed URI in lastBadHtml so differsFromLastBad skips that stream next time,
         * then shows the dialog with an empty result through the handler.
         */
        public final void onError(String playlistUrl, int code) {
            if (activity == null) {
                return;
            }

            // Remember the bad stream so it isn't checked again
            if (playlistUrl != null) {
                activity.lastBadHtml = playlistUrl;
            }

            activity.trackInfoTask = null;

            // The activity is copied into a final local because the field is cleared right after
            // posting, and the posted runnable runs later.
            final Audio269609 owner = activity;
            if (owner.handler != null) {
                owner.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        owner.showTrackInfo(item, DownloadResult.empty());
                    }
                });
            }

            // Release the activity reference
            activity = null;
        }
    }

    /**
     * Both callbacks pass a null result, so the dialog shows the title and description whichever
     * way the asset read ends. The activity reference is released after the first callback, as in
     * the stream listener.
     */
    private static class AssetTaskListener implements TrackInfoCallback {

        final AudioItem item;
        Audio269609 activity;

        private AssetTaskListener(final Audio269609 audioActivity, final AudioItem audioItem) {
            activity = audioActivity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            if (activity != null) {
                activity.showTrackInfo(item, null);
                activity.trackInfoTask = null;

                // Release the activity reference
                activity = null;
            }
        }

        final void onFailed() {
            if (activity == null) {
                return;
            }

            activity.trackInfoTask = null;

            // Show what is known even though reading the metadata failed
            activity.showTrackInfo(item, null);

            // Release the activity reference
            activity = null;
        }
    }

    /**
     * Reconciles cache records with the files on disk and, when the service runs, with its play
     * state. The background pass returns whether anything changed, and onPostExecute then redraws
     * the rows. The activity field must be set before execute, because doInBackground reads it
     * without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Object> {

        Audio269609 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean updateViews = false;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run, so a change made mid-run takes effect on
                // the next sync.
                final boolean keepFiles = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // If audio service is running, also sync play states
                if (activity.audioService != null) {
                    final boolean samePlaylist //
                            = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, no item here counts as playing. The
                    // playing item then stays unmirrored and any PLAYING or STREAMING rows are
                    // reset to STOPPED below.
                    final AudioItem playing = (samePlaylist)
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = activity.currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String fromUrl = item.uri;
                            final boolean isPlaying = item.isSameAs(playing);
                            if (activity.audioCacheService.isInCache(fromUrl)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUrl);
                                // A record marked downloaded keeps that flag only when keeping
                                // files is enabled and its local file exists; otherwise the flag
                                // is cleared.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepFiles) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName
                                                    .length() > 0) {
                                                final String localPath //
                                                        = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                                final File localFile = new File(localPath);
                                                fileExists = localFile.exists();
                                            }
                                        }
                                    }

                                    if (!keepFiles || !fileExists) {
                                        activity.audioCacheService.markDownloaded(fromUrl, false);
                                        updateViews = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepFiles) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName
                                                    .length() > 0) {
                                                final String localPath =
                                                        activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                                final File localFile = new File(localPath);
                                                fileExists = localFile.exists();
                                            }
                                        }
                                    }
                                    if (keepFiles && fileExists) {
                                        activity.audioCacheService.markDownloaded(fromUrl, true);
                                    } else {
                                        activity.audioCacheService
                                                .setCacheStatus(fromUrl, CacheState.NONE);
                                    }
                                    updateViews = true;
                                }

                                final CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only with auto-download enabled,
                                // and only when they are cacheable and not live streams.
                                if (autoDownload && cacheState == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING
                                        || cacheState == CacheState.STREAMING)
                                        && (!samePlaylist || !isPlaying)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item of this playlist is set to STOPPED.
                                    activity.audioCacheService
                                            .setCacheStatus(fromUrl, CacheState.STOPPED);
                                    updateViews = true;
                                }
                            }

                            // Mirror the service's state on the playing item
                            if (samePlaylist && isPlaying) {
                                // The playing item mirrors the service: STREAMING or PLAYING while
                                // it plays, PAUSED while it is paused. Any other service state
                                // skips the item and leaves its record as it is.
                                final CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ?
                                            CacheState.STREAMING : CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setCacheStatus(fromUrl, state);
                                updateViews = true;
                            }
                        }
                    }

                    // Else audio service is not running -- just check the cache
                } else {
                    // Without a running service, only the file-existence repairs above are
                    // applied, with no play-state changes.
                    final int itemCount = activity.currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String fromUrl = item.uri;
                            if (activity.audioCacheService.isInCache(fromUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUrl);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepFiles) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName
                                                    .length() > 0) {
                                                final String localPath //
                                                        = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                                final File localFile = new File(localPath);
                                                fileExists = localFile.exists();
                                            }
                                        }
                                    }
                                    if (!keepFiles || !fileExists) {
                                        activity.audioCacheService.markDownloaded(fromUrl, false);
                                        updateViews = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (keepFiles) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName
                                                    .length() > 0) {
                                                final String localPath =
                                                        activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                                final File localFile = new File(localPath);
                                                fileExists = localFile.exists();
                                            }
                                        }
                                    }
                                    if (keepFiles && fileExists) {
                                        activity.audioCacheService.markDownloaded(fromUrl, true);
                                    } else {
                                        activity.audioCacheService
                                                .setCacheStatus(fromUrl, CacheState.NONE);
                                    }
                                    updateViews = true;
                                }
                            }
                        }
                    }
                }
            }
            return updateViews;
        }

        /**
         * The boolean returned by doInBackground comes back boxed. The rows are redrawn only when
         * the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object retVal) {
            Boolean updateViews = (Boolean) retVal;
            if (!isCancelled() && updateViews) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

    /**
     * Receives the audio service's local broadcasts while registered between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is ignored unless the service holds this playlist, so updates from
            // another playlist never touch this screen.
            final String action = intent.getAction();

            // Only react to updates for this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A state change redraws every row, so play and pause indicators follow the service.
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                final int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // Notify the adapter of changes -- this refreshes play/pause
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                // Position change
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
			// The seek bar is looked up again after onStop cleared it.
			if (seekBar == null) {
				seekBar = (SeekBar) findViewById(R.id.seekbar);
			}

                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                    	// The maximum is refreshed from the service's duration on every update, so
                    	// a track change corrects the scale on its first position report.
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

            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update

                // An error occurred
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // Error text is shown in the title area through showStatus, which also keeps it
                // across recreation.
                final String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatus(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action required
            } else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
                // No action required
            }
        }
    }

    /**
     * Handles the playlist manager's results: it replaces currentPlaylist, resyncs the service,
     * and redraws the list or stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean playlistsMatch = false;
            // playlistsMatch is computed before currentPlaylist is replaced, since afterwards the
            // comparison would be against the new list. It is true when the service has no
            // playlist or had this one.
            if ("com.dranenix.voicesofmlbb.Audio269609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service had no playlist or this one before loading
                playlistsMatch = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // The modes are read before replacing currentPlaylist, so the loaded list keeps
                // the screen's current modes rather than the ones saved with it.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio269609_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    // refresh list and selected track
                    refreshList();

                    // After loading, the list is saved again so the file reflects the merged modes
                    // and position.
                    savePlaylist();

                    // A service that had no playlist, or had this one, is given the new instance
                    // even when syncServicePlaylist returned early.
                    if (playlistsMatch) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio269609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service had no playlist or this one before expanding
                playlistsMatch = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                // Keep the current repeat and shuffle modes
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio269609_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Unlike loading, nothing is saved here; the expand request already asked the
                    // manager to save after expanding.
                    syncServicePlaylist(currentPlaylist);

                    // refresh list and selected track
                    refreshList();

                    if (playlistsMatch) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 1;
                    }
                }

                // Hide refresh
                stopRefreshAnimation();

            } else if ("com.dranenix.voicesofmlbb.Audio269609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.dranenix.voicesofmlbb.Audio269609.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status text must name a PlaylistStatus constant, since valueOf throws on
                // anything else. Only ERROR_EXPANDING has an effect: it stops the spinner.
                final String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(status);
                    switch (playlistManagerStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        // Since onSaveInstanceState stores trackInfoItem only when it is non-null, clearing it
        // also keeps onCreate's hadTrackInfo false, so the next load can use the one-day max age.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoViews() {
        // onCreateDialog inflates a new trackInfoView on that next build, so onPrepareDialog fills
        // fresh views.
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        // onPrepareDialog posts scrollTo with this value, so 0 puts the description at its start.
        trackInfoScrollY = 0;
    }
}
