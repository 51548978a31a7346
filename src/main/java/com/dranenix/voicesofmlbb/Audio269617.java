/*
 * Shows a soundboard list of audio tracks in a RecyclerView, starts playback through a bound
 * AudioService, and offers per-track actions: ringtone, notification or alarm sound, sharing,
 * track info, download, pause, stop, reset and delete. The playlist comes either straight from
 * resource arrays or from Audio269617_PlaylistManager, which loads, expands and saves a JSON file
 * and reports back through local broadcasts to PlaylistManagerReceiver. onStart binds the player
 * and registers three receivers, and onStop undoes all of it and saves the playlist. The fields
 * playlist and audioService are shared by nearly every handler, and each service call first checks
 * that audioService is non-null. Permission and track-info flows keep their progress in fields, so
 * they continue across dialogs, the system settings screen and activity recreation.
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
 * Receives its own button clicks and also the row click and row context-menu callbacks from
 * PlaylistAdapter, which refreshAdapter wires to this activity.
 */
public class Audio269617 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the activity-managed dialogs opened with showDialog. METADATA_DIALOG is the
     * indeterminate progress shown while a lookup runs, and its preparation starts that lookup.
     * TRACK_INFO_DIALOG then shows the result from the trackInfo fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int METADATA_DIALOG = 3;

    private boolean cacheBound;
    /**
     * Often null. Every cache action checks it, and most fall back to starting AudioCacheService
     * with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set by playerConnection once the bind completes and cleared in onDestroy. Until then, play,
     * pause and stop requests from the UI are silently ignored.
     */
    private AudioService audioService;
    /**
     * The playlist the adapter displays. When the bound service already holds the same playlist,
     * this reference is replaced by the service's instance, so both share one current index.
     */
    private Playlist playlist;
    private PlaylistHolder playlistHelper;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * True only for a fresh launch that did not come from a notification. Whichever of
     * playerConnection or refreshAdapter first sees both a playlist and a service consumes it and
     * plays track 0.
     */
    private boolean autoPlayPending;
    /**
     * Chooses how the playlist is obtained: true goes through the playlist manager's
     * load/expand/save cycle, false builds it directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Records that refresh progress should be visible but the refresh menu item did not yet exist.
     * onCreateOptionsMenu applies it once the menu is built.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu. It is set whenever the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs only on configuration changes, and
     * cleared in onPause. While set, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean configChanging;
    private MenuItem refreshMenuItem;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private int lastSeekPosition = -536870913;
    private int pendingSeekPosition = -536870913;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast instance is reused, so quickly cycling repeat modes replaces its text instead of
     * queueing a new toast for each tap.
     */
    private Toast repeatToast = null;

    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested stops onStart from
     * calling bindService a second time while a bind is still pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the context-menu entries and their handlers. With the values set here,
     * the share entry is never added.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;

    /**
     * -1 means the color is not yet resolved, and onCreate then fills it from ThemeHelper. The
     * share actions use it to get a theme name when the track label is empty.
     */
    int themeColor = -1;

    /* Track title view, also used to show status text */
    private TextView trackTitleView;
    /* Save text view value in instance state */
    private String statusText;

    /**
     * onStop cancels this task, so a sync never runs on after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Menu group (1 to 3) and track index of a ringtone request, kept while the user passes
     * through the rationale dialog, the system write-settings screen and the runtime permission
     * prompt. -1 in either one means nothing is pending, and every denial, cancel or final result
     * resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private boolean timeVisible = false;
    /**
     * Created with no Looper argument while the activity is built on the main thread, so runnables
     * posted from lookup callbacks run on the UI thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate. onPause compares it with the current rotation to tell
     * a rotation from leaving the screen.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it takes
     * priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    private static boolean sEnabled = true;

    /**
     * Shared by all instances. isParentReachable asks it about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /*
     * Construct display name for track with associated type
     */
    private String buildTrackLabel(AudioItem selectedTrack) {
        // The sub-label is the title with its present details in parentheses. For example, title
        // "Hello", album "A" and artist "B" with no year give "Hello (A, B)", and if the track is
        // remote a space and its uri follow. A null track leaves it empty.
        String subLabel = "";

        if (selectedTrack != null) {
            String trackTitle = selectedTrack.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = selectedTrack.album;
                String trackArtist = selectedTrack.artist;
                String trackYear = selectedTrack.year;

                boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

                subLabel = trackTitle;

                // Parentheses appear only when at least one detail exists, and ", " goes only
                // between details that are present, so no leading or trailing comma appears.
                if (hasAlbum || hasArtist || hasYear) {
                    subLabel = subLabel + " (";
                    if (hasAlbum) {
                        subLabel = subLabel + trackAlbum;
                        if (hasArtist) {
                            subLabel = subLabel + ", " + trackArtist;
                        }
                        if (hasYear) {
                            subLabel = subLabel + ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        subLabel = subLabel + trackArtist;
                        if (hasYear) {
                            subLabel = subLabel + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        subLabel = subLabel + trackYear;
                    }
                    subLabel = subLabel + ")";
                }

                // Remote tracks always get their uri appended, even after the details, so shared
                // text points to the stream.
                if (selectedTrack.isRemote()) {
                    if (subLabel.length() > 0) {
                        subLabel = subLabel + " ";
                    }
                    subLabel = subLabel + selectedTrack.uri;
                }
            } else {
                // Without a title the uri becomes the whole sub-label. If the uri is also null or
                // empty, the sub-label stays empty and only the surrounding listening_to text
                // remains.
                String uri = selectedTrack.uri;
                if (uri != null && uri.length() > 0) {
                    subLabel = selectedTrack.uri;
                }
            }
        }

        /* Insert into parent string */
        String result;
        result = getString(R.string.listening_to, subLabel);
        return result;
    }

    private void requestRingtonePermissionAndSet(int ringtoneType, int position) {
        // The pair is stored before anything else, because the permission result arrives later in
        // onRequestPermissionsResult and reads pendingPermissionTrack from here.
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTrack = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio269617.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request waits behind a confirm dialog. Its
            // OK passes pendingPermissionType, the menu group, as the request code, and cancelling
            // drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio269617.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // showConfirmDialog gives this one listener to both buttons, so
                                // the button id is what separates OK from Cancel.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio269617.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Audio269617.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Menu groups 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (ringtoneType) {
                // Groups 1 to 3 become the ringtone type codes 1, 2 and 4 that
                // setAsRingtoneOrSound and getRingtoneTypeName expect. Passing 3 straight through
                // would make getRingtoneTypeName throw on the error paths.
                case 1:
                    setAsRingtoneOrSound(position, 1);
                    break;
                case 2:
                    setAsRingtoneOrSound(position, 2);
                    break;
                case 3:
                    setAsRingtoneOrSound(position, 4);
                    break;
                default:
                    break;
            }
            // General permission was previously granted, clear pending
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The argument goes out as
     * MAX_AGE_MILLISECS, and callers pass 0 or one day (24*60*60*1000 = 86,400,000 ms). The result
     * returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long minAge) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269617.PlaylistManager.action.LOAD",
                null,
                Audio269617.this,
                Audio269617_PlaylistManager.class);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269617_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);

        startService(intent);
    }

    /**
     * Volatile because lookup callbacks may run off the UI thread. It is saved and restored with
     * the instance state, and isNewTrackTitle compares uris against it.
     */
    volatile String lastErrorHtml;
    /**
     * Struct to hold data and result while fetching from network or loading from asset file
     */
    int trackInfoScrollY;
    /**
     * These strings are the whole content of TRACK_INFO_DIALOG. onPrepareDialog reads them, and
     * each empty one hides its heading, line and text view. They are saved and restored so the
     * dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu request until the
     * result or a cancel, and it is saved as a parcelable so a recreated activity still knows
     * which lookup was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup. Cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is up. OK and cancel both clear it. onCreate uses it to load the
     * playlist with age 0, and onSaveInstanceState uses it to decide whether to capture the scroll
     * offset.
     */
    boolean showingTrackInfo;

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The task and item are cleared at once, on the calling thread, so a save that happens
        // before the posted runnable runs does not record a lookup still in progress.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (handler != null) {
            // All dialog work is posted to the UI-thread handler, because this method is reached
            // from lookup callbacks.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(METADATA_DIALOG);

                    // The result is compared by reference with DownloadResult.empty(), so only a
                    // real result builds the stream text. For title "T" and song "S" the title
                    // becomes "T", a blank line, then "S". A non-zero status picks the online
                    // wording, and the listener, bitrate and peak lines follow, each on its own
                    // line.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String crLf = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crLf + crLf + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String statusString;
                        if (result.status != 0) {
                            statusString = getString(R.string.metadata_status_online);
                        } else {
                            statusString = getString(R.string.metadata_status_offline);
                        }

                        trackInfoShoutcast =
                                statusString + crLf +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crLf +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + crLf +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + crLf +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so those sections of the
                    // dialog stay hidden for this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields are filled before showDialog, because onPrepareDialog reads them
                    // while preparing the dialog.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewTrackTitle(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * "REPEAT_MODE" so loadRepeatMode restores it on the next launch. commit writes synchronously.
     * A toast appears only when text is non-empty, so the options-menu path, which passes null,
     * changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        /* Save repeat mode so it can be restored */
        SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            if (repeatToast == null) {
                repeatToast = Toast.makeText(Audio269617.this, "", Toast.LENGTH_SHORT);
            }
            if (repeatToast != null) {
                repeatToast.setText(text);
                repeatToast.show();
            }
        }
    }

    /**
     * OK and Cancel share clickHandler and tell the buttons apart by id. Back or an outside tap
     * goes only to cancelHandler, so both handlers must reset any pending state.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * True only for a non-null value that differs from lastErrorHtml. onPrepareDialog uses this to
     * choose between a network stream lookup and showing an empty result straight away.
     */
    private boolean isNewTrackTitle(String errorText) {
        return (errorText != null) && !errorText.equals(lastErrorHtml);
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
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private void setTrackTitle(String trackTitle) {
        // The text is stored first so onSaveInstanceState keeps it even when the view is missing.
        // The view is looked up lazily because onStop nulls trackTitleView.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Used when the app may not modify system settings. OK opens the system write-settings screen
     * for this app's package with request code 50, and onActivityResult continues the flow from
     * there. Cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        this.pendingPermissionType = ringtoneType;
        this.pendingPermissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goToSettings.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(goToSettings, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Background pass that reconciles each playlist item's cache record with its file on disk and
     * with the player state. It returns Boolean.TRUE when any record changed, and onPostExecute
     * then redraws the list. The audio field must be set before execute, since doInBackground
     * reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio269617 audio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean retVal = false;
            Playlist playlist = audio.playlist;

            if ((playlist != null) && (audio.audioCacheService != null)) {
                AudioItem item;
                String uri;
                CacheItem cacheItem;
                boolean cachingEnabled;
                boolean autoDownload;
                boolean inPlaylist;
                boolean isCurrentItem;

                // The preferences are read once per pass, so a change during the pass applies on
                // the next one.
                cachingEnabled = CachePreferences.isCacheEnabled();
                autoDownload = CachePreferences.isAutoDownloadEnabled();

                /*
                 *  If the player is active, check whether its playlist is the current one
                 *  and note which item it is playing.
                 */
                if (audio.audioService != null) {
                    // inPlaylist tells whether the player is working on this same playlist. If it
                    // is not, the current item is the empty item, and the later current-item block
                    // is skipped because it also requires inPlaylist.
                    inPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem currentItem = inPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = audio.playlist.size();
                    // The loop re-checks isCancelled on each item, so onStop's cancel ends the
                    // pass between items.
                    for (int index = 0; ((index < count) && !isCancelled()); index++) {
                        item = audio.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        uri = item.uri;
                        isCurrentItem = item.isSameAs(currentItem);

                        if (audio.audioCacheService.isInCache(uri)) {
                            cacheItem = audio.audioCacheService.getCacheItem(uri);

                            // A record flagged as downloaded is unflagged when caching is off, it
                            // has no file name, or its file no longer exists, so the list stops
                            // offering a missing file.
                            if (cacheItem.downloaded) {
                                if (!cachingEnabled
                                        || (audio.audioCacheService == null)
                                        || (cacheItem.fileName == null)
                                        || (cacheItem.fileName.length() == 0)
                                        || !(new File(audio.audioCacheService.getLocalPath(cacheItem.fileName)).exists())) {
                                    audio.audioCacheService.markDownloaded(uri, false);
                                    retVal = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!cachingEnabled
                                        || (audio.audioCacheService == null)
                                        || (cacheItem.fileName == null)
                                        || (cacheItem.fileName.length() == 0)
                                        || !(new File(audio.audioCacheService.getLocalPath(cacheItem.fileName)).exists())) {
                                    audio.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    audio.audioCacheService.markDownloaded(uri, true);
                                }
                                retVal = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items are downloaded here only when auto-download is on and
                            // the item is cacheable and not a live stream.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    audio.audioCacheService.download(item.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!inPlaylist || !isCurrentItem)) {
                                /* Fix the dangling "playing" items */
                                audio.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                retVal = true;
                            }
                        }

                        // The player's current item gets STREAMING when it plays from the network,
                        // PLAYING when it plays locally, and PAUSED when paused. In any other
                        // player state, continue leaves its record untouched.
                        if (inPlaylist && isCurrentItem) {
                            CacheItem.CacheState newState;

                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audio.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            audio.audioCacheService.setCacheStatus(uri, newState);
                            retVal = true;
                        }
                    }
                }
                /* Only need to run through playlist and remove deleted items (if any) from cache */
                else {
                    int count = audio.playlist.size();
                    for (int index = 0; ((index < count) && !isCancelled()); index++) {
                        item = audio.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        uri = item.uri;

                        if (audio.audioCacheService.isInCache(uri)) {
                            cacheItem = audio.audioCacheService.getCacheItem(uri);

                            if (cacheItem.downloaded) {
                                if (!cachingEnabled
                                        || (audio.audioCacheService == null)
                                        || (cacheItem.fileName == null)
                                        || (cacheItem.fileName.length() == 0)
                                        || !(new File(audio.audioCacheService.getLocalPath(cacheItem.fileName)).exists())) {
                                    audio.audioCacheService.markDownloaded(uri, false);
                                    retVal = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean deleteFromCache = false;

                                if (!cachingEnabled
                                        || (audio.audioCacheService == null)
                                        || (cacheItem.fileName == null)
                                        || (cacheItem.fileName.length() == 0)
                                        || !(new File(audio.audioCacheService.getLocalPath(cacheItem.fileName)).exists())) {
                                    deleteFromCache = true;
                                }

                                if (deleteFromCache) {
                                    audio.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    audio.audioCacheService.markDownloaded(uri, true);
                                }
                                retVal = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }

            return retVal;
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground always returns a boxed boolean, so this cast and the unboxing in the
            // test below hold.
            Boolean b = (Boolean) o;

            if (!isCancelled() && b && (audio.trackList != null)) {
                RecyclerView.Adapter adapter = audio.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        /* Start playing the clicked track */
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269617");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269617_activity_title);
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
        // Delegates to the shared static checker.
        return parentChecker.isReachable(Audio269617.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen. If the permission is now
        // granted and a request is pending, the flow continues to the storage-permission step.
        // Otherwise the pending pair is dropped. super is called in every case.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                        requestRingtonePermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();

            // Play hands this playlist to the service before sending the play action, with the
            // playlist's current index, or 0 when there is no playlist. Player type 1 is sent both
            // as a field and as an extra.
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio269617.this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269617");
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio269617.this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio269617.this, audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.prev) {
                // When the service is on this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves, and the list is redrawn so the highlight
                // follows it.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio269617.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio269617.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio269617.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio269617.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String toastText;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
            } else if (itemId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF,
                // and setRepeatMode both stores it and announces it in a toast.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /*
     * Handle context menu item being clicked
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track index and the group id carries the action, as set up
        // in onCreateItemContextMenu. Groups 1–3 first need WRITE_SETTINGS and then storage
        // permission. Group 4 shares text, and groups 6 and 11–19 act on track info, downloads and
        // playback. An item id of -1 or an unknown group goes to the superclass. Every listed
        // group reports handled even when its guard skipped the action.
        boolean handled = false;
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            boolean logPlay = false;

            String audioTitle;
            AudioItem audioItem;

            switch (item.getGroupId()) {
                // Setting a ringtone takes two permissions in order. If settings are already
                // writable, the flow goes straight to the storage step. Otherwise the settings
                // screen comes first, and onActivityResult resumes with the same group and track.
                // Group 3 is passed as 3 here and mapped to alarm type 4 later.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermissionAndSet(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermissionAndSet(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermissionAndSet(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        Toast errorToast;

                        // Shared text comes from buildTrackLabel. When that is empty, the
                        // listening_to text built around the theme name is used instead.
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioTitle = buildTrackLabel(audioItem);

                                if (audioTitle.length() == 0) {
                                    audioTitle = getString(R.string.listening_to,
                                            ThemeHelper.getThemeName(Audio269617.this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, audioTitle);
                            } else {
                                errorToast = Toast.makeText(Audio269617.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                errorToast.show();
                            }
                        } else {
                            errorToast = Toast.makeText(Audio269617.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            errorToast.show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                // Only the item is recorded here. showDialog then calls onPrepareDialog, which
                // picks and starts the right lookup for it.
                case 6:
                    /* Show track info */
                    if (playlist != null) {
                        final AudioItem item3 = playlist.getItem(trackIndex);
                        if (item3 != null) {
                            pendingTrackItem = item3;
                            showDialog(METADATA_DIALOG);
                        }
                    }
                    handled = true;
                    break;
                // Builds a PendingIntent that plays this track through AudioService once the
                // download finishes. It carries the playlist id, the manager's action prefix, the
                // title and a nested PendingIntent that reloads the playlist file. Each
                // PendingIntent gets a fresh IdGenerator request code, since PendingIntents whose
                // intents differ only in extras would otherwise match and keep the old extras.
                case 11:
                    /* Download the track and play it when done */
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            Playlist contentPlaylist = playlist;
                            audioTitle = audioItem.title;
                            Intent contentIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                                    null,
                                    Audio269617.this,
                                    AudioService.class);

                            contentIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
                            contentIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (contentPlaylist != null) {
                                contentIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", contentPlaylist.id);
                            }
                            contentIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio269617_PlaylistManager.getActionPrefix());

                            if ((audioTitle != null) && !audioTitle.isEmpty()) {
                                contentIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", audioTitle);
                            }

                            Intent intent = Audio269617_PlaylistManager.createLoadIntent(Audio269617.this, "Audio269617_playlist.json");
                            contentIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio269617.this, IdGenerator.nextId(), intent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(Audio269617.this,
                                    requestCode,
                                    contentIntent,
                                    0);
                            if (autoPlayIntent != null) {
                                // With the cache service bound, the download starts directly.
                                // Otherwise the same uri, auto-play flag and PendingIntent go to
                                // AudioCacheService in a DOWNLOAD intent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                                logPlay = true;
                            } else {
                                Toast.makeText(Audio269617.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Plain download with auto-play false. Live streams and items that are not
                // cacheable are skipped.
                case 12:
                    /* Download the track */
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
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
                    handled = true;
                    break;
                // Cancelling works only while the cache service is bound. There is no intent
                // fallback here.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                case 15:
                    playTrack(trackIndex);
                    logPlay = true;
                    handled = true;
                    break;
                // Pause acts only when the service holds this playlist and the chosen row is its
                // current track. Auto-play is turned off so the service does not move on by
                // itself.
                case 16:
                    /* Pause the current track */
                    if ((audioService != null) && (playlist != null)) {
                        if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio269617.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    /* Stop the current track */
                    if ((audioService != null) && (playlist != null)) {
                        if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio269617.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // For the track now playing in this playlist, the service seeks to 0 and the
                // cached progress is zeroed. For any other track, only the cached progress is
                // zeroed, and only when the cache service is bound. The list is redrawn only when
                // something changed.
                case 18:
                    /* Reset the playback position */
                    if ((audioService != null) && (playlist != null)) {
                        boolean doNotify = false;

                        // See if resetting current track
                        if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(trackIndex)) {

                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
                            }

                            doNotify = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
                                doNotify = true;
                            }
                        }

                        if (doNotify) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    /* Delete the downloaded data */
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item2.uri);
                            } else {
                                Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item2.uri);

                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }

            // Only the download-and-play action (11) and the play actions (14, 15) count as plays
            // for analytics.
            if (logPlay) {
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269617");
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        // A non-null saved state means the activity is being recreated. The track-info, status and
        // menu flags are restored below under the same keys onSaveInstanceState writes.
        boolean alreadyActive = (savedInstanceState != null);
        boolean fromNotification = false;
        boolean gettingTrackInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269617_activity_title);

        /* Save reference to list view */
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is used without a null check, so the content layout must contain
        // R.id.recycler.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        if (alreadyActive) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            // Restored status text is pushed back into the title view at once, so an error or
            // title shown before rotation stays visible.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is armed only on a fresh launch that did not come from a notification.
        // Recreation and notification taps must not restart playback.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // While the manager is still loading or expanding, no new load starts. Its broadcast will
        // deliver the playlist. The expandable flag is recomputed only on a fresh start, and the
        // progress indicator is shown only for an expansion.
        if (Audio269617_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio269617_track_types,
                        R.array.Audio269617_track_files);
            }

            if (Audio269617_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio269617_track_types,
                    R.array.Audio269617_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // An age of 0 is passed when track info is showing or being fetched. Otherwise a
                // saved file up to one day old (86,400,000 ms) is accepted.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                // A playlist that is not expandable is built here from four parallel resource
                // arrays under the fixed id also used by expandPlaylist, so isSamePlaylist can
                // match it with the service's copy.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269617/playlist_45";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio269617_track_files,
                        R.array.Audio269617_track_titles,
                        R.array.Audio269617_track_descriptions,
                        R.array.Audio269617_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        }

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout llAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(Audio269617.this, llAd);

        Display mDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (mDisplay != null) {
            displayRotation = mDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        Context context = Audio269617.this;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(Audio269617.this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        /* Treat cancel the same as ok */
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case METADATA_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request builds a fresh one. Without a running task, the cancel only closes
                // the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if ((trackInfoTask != null)) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(METADATA_DIALOG);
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        MenuItem item;

        // The share item is removed unless shareMenuVisible is set.
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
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

        // Keeping a reference to the refresh item lets showRefreshAction expand it later. A
        // progress request that arrived before the menu existed is applied here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshAction();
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
        LinearLayout llAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(Audio269617.this, llAd);
    }

    @Override
    public void onDestroy() {
        // Leaving for good stops playback, but a configuration change does not, because the
        // recreated activity picks up the same service.
        if (audioService != null) {
            if (!configChanging && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio269617.this, audioService.getClass());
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
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expansion, because refreshAdapter restores
                // it when the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269617");
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            // Repeat modes chosen from the menu pass null text, so no toast appears. The submenu's
            // check mark is updated by onPrepareOptionsMenu instead.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio269617.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(Audio269617.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // While the service is active, the share text uses its now-playing text, unless
                // that equals the no_track string, plus the uri of a remote current item.
                // Otherwise the playlist's current track is labelled. If the text is still empty,
                // the theme name is used.
                if ((audioService != null) && audioService.isActive()) {
                    AudioItem currentTrack;
                    String currentTrackTitle;

                    currentTrackTitle = audioService.getNowPlayingText();
                    if ((currentTrackTitle != null) && (currentTrackTitle.length() > 0)
                            && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTrackTitle);
                    }

                    currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && currentTrack.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentTrack.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        shareText = buildTrackLabel(currentTrack);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ThemeHelper.getThemeName(Audio269617.this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        // Anything not handled here, including the shuffle entries, goes on to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Playback stops only when the rotation still matches the one seen at creation. For
        // example, if the activity was created at rotation 0 and the device turns to 1, this pause
        // is part of a rotation and playback continues. The recreated activity then records 1.
        if ((audioService != null) && audioService.isPlaying()) {
            Display mDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

            if (mDisplay != null) {
                int rotation = mDisplay.getRotation();

                // Stop playback unless the activity is only being rotated
                if (displayRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio269617.this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveScrollPosition();
        // configChanging is reset here so a later real exit is not mistaken for a configuration
        // change.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section is shown with its heading and divider only when its text is
        // non-empty, and hidden as a whole otherwise. A missing title shows the track_has_no_title
        // string.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;
                View header;
                View divider;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                header = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text. Scrolling earlier would be clamped against an empty layout.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == METADATA_DIALOG) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams go through StreamInfoTask over the network only when the uri
                // differs from lastErrorHtml. Otherwise the info dialog opens at once with an
                // empty result, showing just the title and description.
                if (item.type.isLiveStream()) {
                    if (isNewTrackTitle(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(
                                new Audio269617TrackDownloadListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoCallback callback = new Audio269617TrackInfoLoadedCallback(this, item);

                    // Asset tracks are opened from the asset folder. With folder "sounds" and uri
                    // "a.mp3" the path is "sounds/a.mp3", and with no folder the uri is used
                    // alone. A file that cannot be opened clears the lookup and posts an info
                    // dialog showing the retrieval error instead.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String assetFolder = playlist.folder;
                            String fullPath;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                fullPath = assetFolder + "/" + filename;
                            } else {
                                fullPath = filename;
                            }
                            assetTask.execute(getAssets().openFd(fullPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            public void run() {
                                                String line = getString(R.string.metadata_status_error_retrieving);

                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = line;
                                                trackInfoDescription = "";
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(TRACK_INFO_DIALOG);

                                                isNewTrackTitle(item.uri);
                                            }
                                        });
                            }
                        }
                    } else {
                        // Any other track is inspected by StreamTrackInfoTask from its uri.
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed through a post, so the
                // removal runs after this prepare call returns.
                if (handler != null) {
                    handler.post(
                            new Runnable() {
                                public void run() {
                                    removeDialog(METADATA_DIALOG);
                                }
                            });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                // The submenu entry matching the stored repeat mode is checked. Any unexpected
                // mode falls through to OFF.
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the menu group passed in requestPermissions, so group 3 maps to
        // alarm type 4 here, as in requestRingtonePermissionAndSet. Only the first grant result is
        // checked.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPermissionTrack, 1);
                }
            }
            break;
            case 2: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPermissionTrack, 2);
                }
            }
            break;

            case 3: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingPermissionTrack, 4);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending pair is cleared after every result, granted or not, and also for codes
        // handled by the superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen, an expandable playlist is refreshed according to the manager's
        // last status: an EXPANDED status expands again, and SAVED reloads the file with a one-day
        // age. Other statuses leave the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio269617_PlaylistManager.readStatus(Audio269617.this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        // Called only for a configuration change, so this flag tells onDestroy and onUserLeaveHint
        // to leave playback running.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here must match those read in onCreate. The scroll offset is read from
        // the live dialog view only while the dialog is showing. Otherwise the last stored value
        // is kept.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(Audio269617.this);

        // The bind is requested once. serviceBindRequested covers the gap until onServiceConnected
        // sets serviceBound.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START",
                    null,
                    Audio269617.this,
                    SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when it is absent, so repeated onStart
        // calls without an onStop in between cannot register it twice. All three use the app-local
        // broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269617.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269617.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269617.PlaylistManager.broadcast.ERROR");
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

        if (playlistExpandable) {
            // The playlist is saved unless the manager is already saving or expanding, which would
            // write the same file.
            if (!Audio269617_PlaylistManager.isSavingOrExpanding(Audio269617.this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The binding is dropped and both flags cleared, so the next onStart binds afresh.
        // audioService itself keeps its reference until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // The cached views are forgotten, so later updates look them up again in the current
        // layout.
        trackTitleView = null;
        progressBar = null;

        hideRefreshAction();
    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int defaultBackground, int vibrantColor) {
        // A background of -1 is ignored and the previous color kept.
        if (defaultBackground != -1) {
            this.toolbarColor = defaultBackground;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Going to the home screen or another app stops playback, except during a configuration
        // change.
        if (audioService != null) {
            if (!configChanging && audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio269617.this, audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service, and it is cast to AudioService even
            // though the bind used SoundboardService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this playlist. A service
                // already on the same playlist keeps its copy, and the adapter switches to it so
                // both show one current index. A service on a different playlist is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit auto-play track wins over the fresh-launch default of track 0. Both
                // flags are consumed so refreshAdapter does not play again.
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
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio269617_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistHelper = null;
        }
    };

    /**
     * True whenever the service is bound and holds the same playlist as this activity, whether or
     * not anything is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean retVal = true;

        // Before API 23 (M) apps may always write system settings, so true is returned. From M on,
        // the system is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(Audio269617.this);
        }

        return retVal;
    }

    /*
     * Returns whether this device has telephone functionality
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
        // reports none.
        return ((telephonyManager == null) || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts. A read-only mount reports a different state string
        // and returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void refreshAdapter() {
        if (trackList == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, so the list is not
        // rebuilt on every playlist change.
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Audio269617.this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio269617);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play here needs both a playlist and a bound service. It plays only when the service
        // is stopped, or paused on another playlist, so a track already running from this playlist
        // is not restarted. The flags are cleared either way.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored mode wins. The playlist's mode, then the service's, then OFF are used only
        // when loadRepeatMode returns null.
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retVal = Playlist.ShuffleMode.SEQUENTIAL;

        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retVal;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            // A missing key defaults to OFF. valueOf throws IllegalArgumentException if the stored
            // text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity, separate from the one that holds
        // the repeat mode.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, which occurs when no row is
            // fully visible such as with an empty list, is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefEditor = settings.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", index);
                    prefEditor.commit();
                }
            }
        }
    }

    private void showRefreshAction() {
        // With no menu item yet, the request is kept in progressPending, and onCreateOptionsMenu
        // shows the progress once the item exists.
        boolean pending = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        progressPending = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269617.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio269617_PlaylistManager.class);

        // An empty playlist with the fixed id, the current modes and this class name is handed to
        // the manager first. The EXPAND intent then tells it which four resource arrays to fill it
        // from and to save the result to the JSON file. Completion arrives as PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio269617.this);
        expander.id = "Audio269617/playlist_45";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio269617_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269617_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269617_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269617_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269617_track_types);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269617_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    private void savePlaylist() {

        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269617.PlaylistManager.action.SAVE",
                null,
                Audio269617.this,
                Audio269617_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269617_playlist.json");
        // The playlist is passed through the manager's static setter before the SAVE intent,
        // because the intent carries only the file name.
        Audio269617_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        // Checks in order: external storage is mounted, a playlist exists, the index is valid, the
        // item is not a live stream, and telephony is present when type 1 (ringtone) is requested.
        // Each failure shows its own toast. Otherwise SetRingtoneService receives the item, the
        // playlist folder and the type code.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast errorToast = Toast.makeText(Audio269617.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG);
                        errorToast.show();
                    } else {
                        if (hasTelephony() || (ringtoneType != 1)) {
                            Intent intent = new Intent(Audio269617.this, SetRingtoneService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast errorToast = Toast.makeText(Audio269617.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            errorToast.show();
                        }
                    }
                } else {
                    Toast errorToast = Toast.makeText(Audio269617.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    errorToast.show();
                }
            } else {
                Toast errorToast = Toast.makeText(Audio269617.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                errorToast.show();
            }
        } else {
            Toast errorToast = Toast.makeText(Audio269617.this
                    , getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType))
                    , Toast.LENGTH_LONG);
            errorToast.show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId = -1;

        // Only codes 1, 2 and 4 are accepted. Any other value, such as an unmapped menu group 3,
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    private void playTrack(int newTrackIndex) {
        if (playlist != null) {
            // The playlist's current index moves first, so the row highlight changes even when no
            // service is bound and nothing plays.
            playlist.setCurrentIndex(newTrackIndex);
        }

        RecyclerView.Adapter adapter = trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item is taken from the adapter, so an index outside its list gives no item and
            // no play request.
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(newTrackIndex);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio269617.this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", newTrackIndex);

            startService(intent);

            // The title view is looked up again on the next update.
            trackTitleView = null;
            // If the service is not bound, the play intent is reused to bind, so the activity gets
            // the service reference once playback starts.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private static String getEventName() {
        // Gives the fixed text "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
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

            if ("com.dranenix.voicesofmlbb.Audio269617.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist servicePlaylist;
                boolean playing = false;
                if (audioService != null) {
                    servicePlaylist = audioService.getPlaylist();

                    /* Play if they are using same playlist or service doesn't have one yet */
                    playing = ((servicePlaylist == null)
                            || servicePlaylist.isSamePlaylist(playlist));
                }

                // The user's current repeat and shuffle modes override whatever the loaded file
                // contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio269617_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced, the list redrawn, and the loaded playlist saved again
                    // through the manager.
                    setPlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    /* activate saved playlist */
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not load from file is built by expansion instead.
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio269617.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist servicePlaylist;
                boolean playing = false;
                if (audioService != null) {
                    servicePlaylist = audioService.getPlaylist();

                    /* Play if they are using same playlist or service doesn't have one yet */
                    playing = ((servicePlaylist == null)
                            || servicePlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Handled like a load, but without a save, since expandPlaylist already asks the
                // manager to save after expanding. The refresh progress is then hidden.
                Playlist newPlaylist = Audio269617_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylist(playlist);

                    refreshAdapter();

                    /* activate saved playlist */
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshAction();
            } else if (!"com.dranenix.voicesofmlbb.Audio269617.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dranenix.voicesofmlbb.Audio269617.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status extra must be a PlaylistStatus name, or valueOf throws. Only
                // ERROR_EXPANDING is acted on, by hiding the refresh progress.
                String extraStatus = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);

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

    /**
     * Hands a new playlist to the service while keeping its current track. When the service's
     * playlist does not match the one shown, and serviceData is not the same playlist either, it
     * returns without handing anything over.
     */
    private void setPlaylist(Playlist serviceData) {
        /* Sync playlists with service */
        if ((serviceData != null) && (audioService != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                AudioItem compareItem;

                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(serviceData)) {
                        return;
                    }

                    // If the service's index is -1 or no longer points at the item it is playing,
                    // that item is searched for in the new data, first as an item and then by uri.
                    // A valid match becomes serviceData's current index. For example, if the
                    // playing uri now sits at row 4, the index becomes 4.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if ((currentTrack == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        compareItem = audioService.getCurrentItem();
                        if (compareItem != null) {
                            currentTrack = serviceData.indexOf(compareItem);
                            /* Fall back to matching by uri */
                            if (currentTrack == -1) {
                                currentTrack = serviceData.indexOfUri(compareItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (serviceData.isValidIndex(currentTrack)) {
                        serviceData.setCurrentIndex(currentTrack);
                    }
                }

                // The service's playback state is copied across, so rows show the right state
                // after the swap.
                serviceData.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(serviceData);
            audioService.playerType = 1;
        }
    }

    private View trackInfoView;

    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            // Each run shows or hides the time view and then flips timeVisible, so runs alternate
            // between visible and invisible. Without a time view nothing changes.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    // A position of -1 shows "0:00". The runnable re-posts itself on the progress
                    // bar every 1000 ms only while the service is playing, so pausing ends the
                    // updates.
                    int spot = audioService.getCurrentPosition();
                    if (spot != -1) {
                        progressBar.setProgress(spot);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById((R.id.time_current));
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(spot));
                        }
                    } else {
                        progressBar.setProgress(spot);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById((R.id.time_current));
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is on this playlist, so state from another
            // screen's playlist never redraws this list.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                String strStatus = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                int intExtraPlayerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar's maximum is taken from the service's duration before the progress
                // is set, so the position is drawn against the current track's length.
                if (progressBar == null) {
                    progressBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (progressBar != null) {
                    int intSeekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);

                    if (audioService != null) {
                        progressBar.setMax(audioService.getDuration());
                    }
                    progressBar.setProgress(intSeekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById((R.id.time_current));
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(intSeekPosition));
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text
            } else if (!"com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // An error message is shown in the title view through setTrackTitle, so it is also
                // saved with the instance state.
                String errorText = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

}
//end class Audio269617
