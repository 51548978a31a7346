/*
 * Lists one playlist's tracks in a RecyclerView and drives playback through a bound audio service.
 * A cache service handles downloads, and a playlist manager service loads, expands and saves the
 * list in the background, replying by local broadcast. The playlist field is the shared state: it
 * is built from resource arrays, replaced by the manager's result, or swapped for the service's
 * own instance on connect. onStart binds and registers receivers; onStop saves, unbinds and
 * unregisters them. Ringtone, notification and alarm requests pass a write-settings check and then
 * a storage permission check. Track details come from background tasks that feed two dialogs.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for three things: clicks on the player buttons, taps on
 * playlist rows, and long-press context menus on rows. The adapter is given the activity for all
 * three roles when refreshList creates it.
 */
public class Audio454019 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean showDebugInfo = true;
    /**
     * Shared by every instance of the activity, because it is static. isParentReachable asks it
     * whether a parent screen can be reached with the "material" argument.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * These three request codes do two jobs. They are passed to requestPermissions and matched
     * again in onRequestPermissionsResult, and pendingPermissionType holds one of them to say
     * which sound slot is waiting. checkStoragePermission and onRequestPermissionsResult map each
     * code to a RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then
     * continues the pending ringtone request.
     */
    private static final int REQUEST_MODIFY_SYSTEM_SETTINGS = 50;

    /**
     * Ids for the legacy showDialog mechanism. onCreateDialog builds each dialog once,
     * onPrepareDialog refreshes it every time it is shown, and removeDialog discards it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The group id picks the action in onContextItemSelected, and the item id of every entry is
     * the track position. That lets the handler recover which row was pressed without any extra
     * state.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_PLAY_IN_BACKGROUND = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_SELECT = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Kept in a field so that onSaveInstanceState can write it under "StatusText" and onCreate can
     * show it again after the activity is recreated.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync running in the background does not outlive the
     * started state.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for the track-info dialog. onPrepareDialog fills this view and
     * onSaveInstanceState reads its scroll offset, so both do nothing while it is still null.
     */
    private View trackInfoView;
    /**
     * The track-info fields below are filled by setTrackInfo, written to and read back from the
     * saved instance state, and drawn by onPrepareDialog. A rotation therefore reshows the same
     * text without fetching it again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched. It is saved as "GettingTrackInfo" so that, after
     * recreation, onCreate treats a lookup as still in progress and the progress dialog can start
     * it again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is cleared once showTrackInfo or finishTrackInfoLoad runs.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared against a live stream's URL by isNewHtml. A match skips the network fetch and shows
     * empty stream details instead. Because it is volatile, a write from any thread is visible to
     * reads on the main thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed, and set
     * to false, by whichever of onServiceConnected or refreshList first finds both a playlist and
     * a service.
     */
    private boolean needsAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset at the end of onPause. onDestroy and
     * onUserLeaveHint read it so they do not stop playback while the activity is only being
     * recreated.
     */
    private boolean retainedForConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu runs. refreshPending records a
     * request to expand it that arrived earlier, and needRefreshAction decides whether the item is
     * kept in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * May be replaced at any time by the service's own instance in onServiceConnected, or by the
     * manager's loaded playlist in PlaylistManagerReceiver. Read it fresh each time rather than
     * holding a copy.
     */
    private Playlist playlist;
    private PlaylistHolder playlistSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * -1 means not yet read. onCreate then loads the colour from ThemeHelper, and the share
     * fallback uses it to get the theme name.
     */
    int themeColor = -1;
    /**
     * These two fields are set together when a ringtone-style request starts and reset to -1
     * together once it ends, is refused or is cancelled. -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so repeated repeat-mode taps change the text of one toast instead
     * of queueing several.
     */
    private Toast toast = null;
    private int pendingSeekValue = -536870913;
    private int pendingPositionValue = -536870913;
    /**
     * serviceStartRequested stops onStart and playTrack from both calling bindService before the
     * connection callback has arrived. onStop clears both flags after it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is constructed. Dialog changes are posted to it so that
     * they run later on that thread's queue, outside the current callback.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation at creation. onPause compares the current rotation against it to tell a
     * rotation apart from really leaving the screen.
     */
    private int initialRotation = -1;
    /**
     * Read from the "AutoPlayTrack" intent extra, with -1 meaning none. When set, it takes
     * priority over needsAutoPlay and is consumed once.
     */
    private int autoPlayIndex = -1;

    /**
     * Reconciles the two playlists when the player binds. If the service already holds a matching
     * non-empty playlist, the activity adopts that instance. If the service holds nothing, it
     * receives the activity's playlist. If it holds a different non-empty list, the service is
     * left alone. Any pending autoplay then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder service) {
            // The binder carries a reference to the service rather than the service itself, and
            // the value obtained from it can be null. That is why the block below tests
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // swap in the service's playlist instance
                        playlist = audioPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // service has no playlist yet, so copy ours into it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index wins over the generic autoplay flag. The early return
                // prevents track 0 from also being started. Both markers are cleared so that
                // refreshList does not play again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    needsAutoPlay = false;
                    return;
                }
                if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is given "audio_cache.dat" as its current file, and then the
     * per-activity "Audio454019_cache.dat" is passed to mergeAndDelete. A disconnect clears the
     * bound flag and playlistSource.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio454019_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            playlistSource = null;
        }
    };

    /**
     * Each tick applies the current flag and then flips it. With blinkVisible starting false, the
     * first tick hides the time view, the second shows it, and so on, which makes it blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * While the service is playing, this updates the seek bar and the time text and re-posts
     * itself one second later. Once isPlaying is false it stops posting, so it has to be posted
     * again to restart. A position of -1 is written to the bar as is, with the text shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null)
                return;

            int position = audioService.getCurrentPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setTimeText("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Builds share text from a track's fields, leaving out empty parts and their separators. Title
     * T with artist A and year Y gives "T (A, Y)", title T with album B gives "T (B)", and a
     * remote item then gets " " plus its URI appended. Without a title the URI alone is used. The
     * result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item == null)
            nowPlaying = "";
        else if (item.title != null && item.title.length() > 0) {
            nowPlaying = item.title;
            String artist = item.artist, album = item.album, year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0,
                    haveAlbum = album != null && album.length() > 0,
                    haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear)
                nowPlaying += " (";
            if (haveArtist) {
                nowPlaying += artist;
                if (haveAlbum)
                    nowPlaying += ", " + album;
                if (haveYear)
                    nowPlaying += ", " + year;
            } else if (haveAlbum) {
                nowPlaying += album;
                if (haveYear)
                    nowPlaying += ", " + year;
            } else if (haveYear)
                nowPlaying += year;
            if (haveArtist || haveAlbum || haveYear)
                nowPlaying += ")";
            if (item.isRemote())
                nowPlaying = (nowPlaying.length() > 0 ? nowPlaying + " " : nowPlaying) + item.uri;
        } else if (item.uri != null && item.uri.length() > 0)
            nowPlaying = item.uri;

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Records the request first so that the dialog callbacks, onActivityResult and
     * onRequestPermissionsResult can find it later. If storage access is already granted, it sets
     * the sound at once and clears the pending fields. Otherwise it asks for the permission and
     * the result arrives asynchronously.
     */
    private void checkStoragePermission(final int ringtoneType,
                                        final int itemIndex) {
        pendingPermissionType = ringtoneType;
        pendingItemId = itemIndex;

        int accessPermission = android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE");

        boolean permissionGranted =
                (accessPermission == PackageManager.PERMISSION_GRANTED);

        if (!permissionGranted) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The rationale dialog asks before requesting. OK requests the permission, reusing
                // pendingPermissionType as the request code. Cancel, or dismissing the dialog,
                // drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(Audio454019.this,
                                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                        pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // dismissed
                                        pendingPermissionType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request
                // the permission.
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                ringtoneType);
            }
            // The permission result comes back later to onRequestPermissionsResult, which reads
            // pendingItemId. The pending fields must therefore stay set on this path.
            return;
        }

        // Permission granted.
        switch (ringtoneType) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_REQUEST_SET_ALARM:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAge is the age limit in
     * milliseconds passed as the MAX_AGE_MILLISECS extra. The answer arrives as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.action.LOAD",
                null,
                this,
                Audio454019_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio454019_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from the item and the stream result. DownloadResult.empty() is
     * tested by identity, so only that exact instance counts as having no stream data. Artist,
     * album and year are always set to empty, which makes onPrepareDialog hide those sections.
     */
    private void setTrackInfo(AudioItem item, DownloadResult info) {
        String shoutcast;
        if (info != null && info != DownloadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            // A non-empty song title is added below the item title after one blank line. Item
            // title T and song title S give "T", a line break, an empty line, and then "S".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + info.getSongTitle()
                    : item.title;
            int statusId = info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline;
            shoutcast = getString(statusId)
                    + newLine
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners),
                    Integer.valueOf(info.uniqueListeners))
                    + newLine
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + newLine
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + newLine
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task fields are cleared at once so that a cancel or a later save does not act on a
     * finished lookup. The dialog work is posted so that the progress dialog is removed before the
     * details dialog is shown. onPrepareDialog then draws the fields set here, starting at scroll
     * 0.
     */
    void showTrackInfo(final AudioItem selected, final DownloadResult info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(selected, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(selected.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the playlist, and stores its enum name under
     * "REPEAT_MODE" with commit, which writes synchronously. loadRepeatMode reads it back. A toast
     * appears only for a non-empty message, so callers passing null change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0
                && message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Cancelling
     * with back goes to the separate cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the service's local
     * path for it exists as a file.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getLocalPath(path)).exists();
    }

    // Whether the URL differs from the last one that failed
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /** Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it. */
    void finishTrackInfoLoad() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /** Drops the built track-info dialog, so the next showDialog builds its views from the current fields. */
    void refreshTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** Makes the track-info dialog open at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Opens the system screen where the user can allow this package to modify system settings. The
     * answer returns to onActivityResult under REQUEST_MODIFY_SYSTEM_SETTINGS, and from there the
     * storage permission step follows using the pending fields set here.
     */
    private void checkWriteSettingsPermission(final int ringtoneType, final int itemIndex) {
        pendingPermissionType = ringtoneType;
        pendingItemId = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(intent,
                                        REQUEST_MODIFY_SYSTEM_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // dismissed
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the audio service. If the service is playing
     * an equivalent playlist, its current track is carried over to the new one.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // If the service's playlist matches the activity's playlist, no index mapping is
                // needed. Otherwise, a service playlist that is not the same playlist as the new
                // one ends the method early, and the service is not given the new list.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = audioPlaylist.getCurrentIndex();

                    // if the index is obsolete, select the equivalent track in the new playlist
                    if (newIndex == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                // try using the URL to find the index
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else
                            newIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }
                // The new playlist always takes over the service's playback state, whether
                // or not the current track was carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Shows a status message in the track title view.
     */
    private void setStatusText(String message) {
        // The view is looked up once and cached. playTrack and onStop set the cache to null, so
        // the next call looks it up again in the current layout.
        statusText = message;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * The activity playlist's current index is set before the item is checked, so an early return
     * still moves the selection. The item is read through the adapter. A play intent carrying
     * TRACK_INDEX is sent to the service's own class. If the service is not bound, this also
     * binds, so the connection callback can finish setting up.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
        startService(intent);

        trackTitleView = null;

        if (!serviceBound) {
            serviceStartRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and then, for the ringtone type, isNotPhoneDevice must be true. Each failure shows a
     * toast and stops. On success SetRingtoneService receives the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setAsRingtone(int id, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(id) ?
                    playlist.getItem(id) : null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (!isNotPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM",
                        item);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE",
                        type);
                startService(intent);
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Only the ringtone, notification and alarm
     * types are accepted; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Gives "soundboard_event": the lowercased word followed by the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Hands the manager an empty playlist shell through its static field, carrying the id, source,
     * modes and class name, and then starts the EXPAND service. The shell must be set before the
     * service starts, because the manager expands that object. The resource array ids tell it
     * where the tracks come from. The spinner is shown until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio454019_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio454019/playlist_71";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // the manager keeps this reference until it has expanded the playlist
        Audio454019_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio454019_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio454019_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio454019_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio454019_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio454019_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then returns to the
     * saved scroll position. The autoplay part runs only when both the playlist and the service
     * exist. If either is missing, the autoplay markers stay set for onServiceConnected to use.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio454019));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or is paused on a different
            // playlist. This avoids interrupting something the service is already doing with this
            // list. autoPlayIndex is consumed whether or not it played.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1; // only do this once
            } else {
                if (!needsAutoPlay) {
                    return;
                }
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * The stored preference comes first. Because loadRepeatMode returns null only when there are
     * no preferences, the playlist and service fallbacks below apply only in that case, ending at
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Gives SEQUENTIAL on every call, because mode is set to it before the null test.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Defaults to OFF when nothing has been stored. Enum valueOf throws IllegalArgumentException
     * for a string that is not one of the constant names. setRepeatMode writes name(), so only the
     * values it wrote are read back here.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        return (prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()))
                : null);
    }

    /**
     * Looks up the time view once and caches it, like setStatusText does. Text is set only if the
     * view exists in this layout.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Reads "listIndex" from the activity's own preferences, with 0 if it is absent, and scrolls
     * there. refreshList calls this after each adapter change so that a reload keeps the user's
     * place.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row. When no row is fully visible the layout manager returns
     * -1, which is saved as 0. It runs in onPause and before a refresh, so restoreScrollPosition
     * can find the place again.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as the one on
     * screen. Button and broadcast handlers use this to decide whether to talk to the service or
     * only update the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate write-settings grant, so the answer is true. From API 23
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * True when there is no TelephonyManager, or when its phone type is anything other than
     * PHONE_TYPE_NONE. It is false only for a device that reports no phone radio.
     */
    private boolean isNotPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu has not been created yet, refreshPending is set so that onCreateOptionsMenu
     * expands the action once the item exists. The flag is also saved across recreation.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // show it once the menu item exists
            pending = true;
        }
        refreshPending = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * The playlist is passed to the manager through its static field before the SAVE service
     * starts, because the service saves that object. Completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.action.SAVE",
                null,
                this,
                Audio454019_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio454019_playlist.json");
        Audio454019_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored. Any other index goes to playTrack, which itself does nothing
     * if the adapter has no item there.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio454019");
    }

    /**
     * Fills the context menu for a track; the ringtone item is only offered on phones.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && isNotPhoneDevice())
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio454019_activity_title);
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
     * Continues the ringtone flow after the system settings screen. If writing is now allowed and
     * a request is pending, the storage permission step runs. If writing is still not allowed, the
     * pending request is dropped. Other request codes pass straight through to super.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MODIFY_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingItemId != -1) {
                        checkStoragePermission(pendingPermissionType, pendingItemId);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemId = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Prev and next go to the service only when it is playing this playlist. Otherwise they move
     * the local playlist's index and redraw, so the list shows what would play. Play hands the
     * service this playlist and starts at its current index, or at 0 when there is no playlist.
     */
    @Override
    public void onClick(final View view) {
        if (view == null)
            return;

        final int id = view.getId();
        if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        Audio454019.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous(); // update UI to reflect what action would happen
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio454019.this,
                        audioService.getClass());
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio454019");
            }
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null,
                        Audio454019.this, audioService.getClass()));
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null,
                        Audio454019.this, audioService.getClass()));
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        Audio454019.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting
            // from the stored mode. Each step shows its toast through setRepeatMode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;
                default:
                    break;
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            String message;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        }
    }

    /**
     * The item id is the track index set by onCreateItemContextMenu, and -1 goes to super. The
     * info group is handled before the switch. It only records the track and shows the progress
     * dialog, and onPrepareDialog starts the actual fetch.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        if (groupId == MENU_GROUP_INFO) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(trackIndex);
                if (selected != null) {
                    pendingTrackItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    // The write-settings grant is checked first. Only when it is already held does
                    // the flow go straight to the storage permission check. Otherwise the settings
                    // screen comes first, and onActivityResult resumes from there.
                    if (canWriteSettings())
                        checkStoragePermission(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
                    else
                        checkWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings())
                        checkStoragePermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, trackIndex);
                    else
                        checkWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, trackIndex);
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings())
                        checkStoragePermission(PERMISSIONS_REQUEST_SET_ALARM, trackIndex);
                    else
                        checkWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM, trackIndex);
                }
                break;
            }
            // Shares the track's text as plain text through ACTION_SEND. If the text were empty,
            // the theme name inside listening_to would be used. Missing playlists or items only
            // produce a toast.
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String nowPlaying = getNowPlayingText(track);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        ThemeHelper.getThemeName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            // Downloads a remote, non-live track and then plays it. A PendingIntent aimed at
            // AudioService carries the play extras and a second PendingIntent that reloads the
            // playlist. Each gets its own IdGenerator request code, because PendingIntents with
            // equal intents and equal codes are shared and the extras are not compared. The cache
            // service fires the play intent when the download ends.
            case MENU_GROUP_PLAY_IN_BACKGROUND: {
                if (playlist == null)
                    break;

                AudioItem track = playlist.getItem(trackIndex);
                if (track == null || !track.isRemote() || track.type.isLiveStream())
                    break;
                int requestCode = IdGenerator.nextId();
                Playlist playlistSnapshot = playlist;
                String title = track.title;
                Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                if (playlistSnapshot != null)
                    serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlistSnapshot.id);
                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio454019_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty())
                    serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                Intent loadIntent = Audio454019_PlaylistManager.buildLoadIntent(this,
                        "Audio454019_playlist.json");
                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this,
                        requestCode,
                        serviceIntent,
                        0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // The bound cache service is called directly. When it is not bound, the same
                // download-with-autoplay request is sent as a service intent instead.
                if (cacheService != null) {
                    cacheService.startDownload(track.uri,
                            false,
                            true, // start playback
                            pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", track.uri);
                    downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(downloadIntent);
                }

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio454019");
                break;
            }
            // Only remote, non-live tracks are downloaded, without autoplay. The request goes
            // either directly to the bound cache service or through a DOWNLOAD intent when it is
            // not bound.
            case MENU_GROUP_DOWNLOAD: {
                if (playlist == null)
                    break;

                AudioItem track = playlist.getItem(trackIndex);
                if (track == null || !track.isRemote() || track.type.isLiveStream())
                    break;
                if (cacheService == null) {
                    Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", track.uri);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                    startService(intent);
                } else
                    cacheService.download(track.uri);
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                        cacheService.cancelDownload(track.uri);
                }
                break;
            }
            case MENU_GROUP_PLAY:
            case MENU_GROUP_SELECT: {
                playTrack(trackIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio454019");
                break;
            }
            // Pause and stop act only when the service is playing this playlist and the track is
            // playable. Otherwise they would affect unrelated playback.
            case MENU_GROUP_PAUSE: {
                if (audioService == null
                        || playlist == null
                        || !playlist.isSamePlaylist(audioService.getPlaylist())
                        || !playlist.isPlayable(trackIndex))
                    break; // track is not in the service's playlist
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(),
                        null,
                        Audio454019.this,
                        audioService.getClass()));
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService == null
                        || playlist == null
                        || !playlist.isSamePlaylist(audioService.getPlaylist())
                        || !playlist.isPlayable(trackIndex))
                    break; // track is not in the service's playlist
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(),
                        null,
                        Audio454019.this,
                        audioService.getClass()));
                break;
            }
            // When the service plays this playlist and the track is playable, it seeks to 0 and
            // resets the track's cache progress. Otherwise it resets only the cache progress, if
            // the cache service is bound. The list is redrawn only when something changed.
            case MENU_GROUP_RESTART: {
                if (audioService == null || playlist == null)
                    break;

                boolean updated = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isPlayable(trackIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                        cacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
                    updated = true;
                } else if (cacheService != null) {
                    cacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
                    updated = true;
                }
                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
            }
            // Removes the track's cached file, either through the bound cache service or through a
            // DELETE intent when it is not bound.
            case MENU_GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else
                            cacheService.deleteCache(track.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true; // handled
    }

    /**
     * Sets up the list, restores dialog and status state, and then picks the playlist source. If
     * the manager is already busy, it waits for its broadcast. An expandable list is loaded from
     * the saved JSON. A plain list is built synchronously from resource arrays and shown at once.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio454019_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ThemeHelper.getThemeColor(this);

        // True when a details dialog was open or a lookup was in progress before recreation.
        // Either case makes the load below use a max age of 0 instead of one day.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is wanted only on a fresh launch. A recreated activity or one opened from a
        // notification leaves current playback alone.
        needsAutoPlay = savedInstanceState == null && !fromNotification;

        // On a fresh start the expandability is computed here. After recreation it was restored
        // above. The spinner is shown only while an expansion runs; a load needs no spinner.
        if (Audio454019_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio454019_track_types,
                        R.array.Audio454019_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio454019_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

            // Otherwise just wait for the broadcast
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio454019_track_types,
                    R.array.Audio454019_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 milliseconds is one day. With 0 instead, an open or pending track-info
                // dialog gets the max age of 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
                        86400000L :
                        0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio454019/playlist_71";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Audio454019_track_files,
                        R.array.Audio454019_track_titles,
                        R.array.Audio454019_track_descriptions,
                        R.array.Audio454019_track_types);
                withTracks.source = Playlist.PlaylistSource.MANUAL;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.className = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the starting rotation so that onPause can tell a rotation apart from leaving the
        // screen.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();
    }

    /**
     * The legacy dialog cache calls this once per id until removeDialog runs. The track-info view
     * is inflated here and filled in onPrepareDialog. Closing it with OK or back clears
     * showingTrackInfo, so a later save does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running metadata task and forgets the
                // pending item. This happens only while a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * The share item is kept only when showShareAction is set. The refresh item is kept only for
     * expandable lists. A refresh requested before the menu existed is shown now through
     * refreshPending.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshAction();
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
     * Stops playback when the activity is really finishing. A destroy caused by a configuration
     * change, flagged by retainedForConfig, leaves playback running. Any metadata task is
     * cancelled so it cannot report to a dead activity.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainedForConfig && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(),
                    null,
                    Audio454019.this,
                    audioService.getClass()));
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding, so the reloaded list returns to the same
     * place. The repeat items apply their mode only when a playlist exists and otherwise fall
     * through to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            saveScrollPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Refresh", "Audio454019");
            handled = true;
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.share) {
            String nowPlaying = "";
            // The service's now-playing text is preferred while the service is active, skipping
            // the no_track placeholder, and a remote current item adds its URI. Otherwise the
            // playlist's current item is described. If the text is still empty, the theme name is
            // used.
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                // append the URL if this is a stream
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1)
                nowPlaying = getNowPlayingText(playlist.getCurrentItem());

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        ThemeHelper.getThemeName(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        } else if (itemId == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null,
                        Audio454019.this, audioService.getClass()));
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Playback is stopped only if the display rotation is unchanged, since a rotation changes it
     * and keeps playback going. retainedForConfig is reset at the end so that later checks start
     * clean.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // stop only if this isn't a rotation
                if (initialRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio454019.this, audioService.getClass()));
                }
            }
        }
        saveScrollPosition();
        retainedForConfig = false;
    }

    /**
     * Runs every time a dialog is shown. For track info, each section's heading, divider and text
     * are shown only when its field is non-empty and hidden otherwise. Missing views are skipped.
     * For the progress dialog, it starts the matching metadata fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }

            View header = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so that it runs after the dialog has laid out its
                    // content. Scrolling earlier would be clamped against a layout that is not yet
                    // measured.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no pending item the dialog is removed through a posted runnable, so the removal
            // happens after this prepare call returns.
            final AudioItem selected = pendingTrackItem;
            if (selected == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            // For live streams, stream details are fetched only when the URL differs from
            // lastBadHtml. An equal URL shows the dialog at once with the empty result, so no
            // stream section appears.
            if (selected.type.isLiveStream()) {
                if (isNewHtml(selected.uri)) {
                    pendingTrackItem = selected; // so we can resume after an orientation change

                    Downloader.DownloadListener listener = new Audio454019TrackDownloadListener(this, selected);

                    StreamInfoTask task = new StreamInfoTask(listener);
                    metadataTask = task;
                    task.execute(new String[]{selected.uri});
                    return;
                }
                showTrackInfo(selected, DownloadResult.empty());
                return;
            }

            pendingTrackItem = selected; // so we can resume after an orientation change

            TrackInfoCallback listener = new Audio454019TrackInfoLoadedCallback(this, selected);

            // Asset tracks are opened from the APK through an AssetFileDescriptor. The path gets
            // the playlist folder as a prefix when one is set: folder F and URI U give "F/U". If
            // opening fails, the lookup is dropped and the progress dialog is removed.
            if (selected.isAsset()) {
                AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                metadataTask = task;
                try {
                    String url = selected.uri;
                    String folder = playlist.folder;
                    String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    metadataTask = null;
                    pendingTrackItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
            }

            // Any other track is read from its URI by the stream task. Its callback later leads to
            // showTrackInfo.
            StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
            metadataTask = task;
            task.execute(new String[]{selected.uri});
        }
    }

    /**
     * Checks the repeat submenu entry that matches the current mode, with OFF as the default for
     * any other value.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code says which sound slot was asked for, and pendingItemId says which
        // track. An empty result array from a cancelled request sets nothing. The pending fields
        // are cleared after every code, including ones passed to super.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * On return to the screen, the stored manager status decides the next step. EXPANDED expands
     * again, and SAVED reloads with a one-day age limit. Non-expandable lists skip this.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio454019_PlaylistManager.readStoredStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onDestroy and
        // onUserLeaveHint then keep playback running.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog and status fields are written under the keys onCreate reads back. The scroll
     * offset is taken from the live view only while the details dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to SoundboardService with a START action unless a bind is already in place or pending.
     * The three receivers are created and registered once per started period, since onStop sets
     * them to null. The player type preference is re-read on each start.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. Then it
     * unbinds, unregisters every receiver, and clears cached views, so broadcasts arriving while
     * stopped are not handled. The refresh spinner is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio454019_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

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

        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int primary,
                                        final int secondary) {
        // -1 means no colour, so the last valid swatch is kept.
        if (primary != -1)
            this.toolbarSwatch = primary;
    }

    /**
     * The user is leaving the activity: stop playback unless the activity is
     * being recreated for a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainedForConfig && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null,
                    Audio454019.this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to playlist manager results. On LOADED and EXPANDED it takes the manager's playlist,
     * reapplies the current repeat and shuffle modes, syncs with the service and redraws.
     * NOT_LOADED starts an expansion. ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean useAudioPlaylist = false;

                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    // Checked before the playlist field is replaced, so it compares the service
                    // with the previous playlist. The service is given the new list afterwards
                    // only if it had none or was on that previous list.
                    useAudioPlaylist = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio454019_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    // save playlist after applying repeat and shuffle mode
                    savePlaylist();

                    if (useAudioPlaylist) { // if audio service was playing previous playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useAudioPlaylist = false;

                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    useAudioPlaylist = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio454019_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();
                    if (useAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshAction();
            } else if ("com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.dranenix.voicesofmlbb.Audio454019.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum valueOf throws IllegalArgumentException for a status string that is not
                    // a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Service broadcasts are local to the app, but they may concern a different playlist.
            // They are ignored unless the service is playing this one.
            if (!isPlayingCurrentPlaylist()) {
                return; // this broadcast concerns another playlist
            }

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up once and cached until onStop clears it. Its maximum is
                // refreshed from the service duration on every position update, so a track change
                // updates the scale.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);

                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                String err = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (err != null)
                    setStatusText(err);
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the files on
     * storage and with what the audio service is currently doing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Has to be set before the task runs, since doInBackground reads every piece of state
         * through it.
         */
        Audio454019 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item for the comparisons below.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track == null)
                            continue;
                        String url = track.uri;
                        boolean isCurrent = track.isSameAs(currentItem);
                        if (activity.cacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // The cache entry's download flag is checked against the actual file.
                            // A missing file or unavailable storage clears the flag. An entry
                            // whose state says DOWNLOADED without the flag is either confirmed or
                            // reset to NONE.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.cacheService.markDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.markDownloaded(url, true);
                                } else {
                                    activity.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading when auto-download is enabled, but
                            // only for remote, non-live tracks. Entries still marked PLAYING or
                            // STREAMING that are not the service's current item are set to
                            // STOPPED.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (track.isRemote() && !track.type.isLiveStream()) {
                                    activity.cacheService.download(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent)) {
                                activity.cacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's cache state follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused. In any other service state
                        // the entry is left unchanged.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setCacheStatus(url, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run. There is no
                    // playback state to copy.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track == null)
                            continue;
                        String url = track.uri;
                        if (activity.cacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.markDownloaded(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.markDownloaded(url, true);
                                } else {
                                    activity.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Returned as an auto-boxed Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The adapter is redrawn only when the task was not cancelled and some cache state
            // changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
