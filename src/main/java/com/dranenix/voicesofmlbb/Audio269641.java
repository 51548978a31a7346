/*
 * Shows one soundboard playlist in a RecyclerView and plays it through a bound audio service,
 * while a playlist manager service loads, expands and saves the track list and answers with local
 * broadcasts. onStart binds the service and registers receivers; onServiceConnected and
 * PlaylistManagerReceiver reconcile the screen's playlist with the service's; onStop saves,
 * unbinds and unregisters. Row taps and context-menu choices play tracks, set sounds after a
 * write-settings then storage permission chain, share text, look up track info behind managed
 * dialogs, or drive the download cache. The playlist, the service references and the
 * pendingType/pendingPosition pair are shared by these paths, with -1 meaning none.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click, row-click and context-menu listener; refreshList passes this activity
 * to PlaylistAdapter, so row events come back to onItemClick and onCreateItemContextMenu.
 */
public class Audio269641
    extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    /**
     * Values 1 to 4 are context-menu group ids; RINGTONE, NOTIFICATION and ALARM are also used as
     * the permission request codes, so onRequestPermissionsResult can tell which sound type a
     * grant was for.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    /**
     * Further group ids that onContextItemSelected dispatches on; in the entries built here the
     * item id carries the playlist position, not the action.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AS = 11;
    private static final int MENU_CACHE = 12;
    private static final int MENU_CANCEL = 13;
    private static final int MENU_PLAYITEM = 14;
    private static final int MENU_PLAYITEM2 = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_STOP2 = 18;
    private static final int MENU_DELETE_CACHED = 19;
    /**
     * Ids for the activity's managed dialogs, created in onCreateDialog and filled in
     * onPrepareDialog; dialog ids are a separate id space from menu groups, so sharing the value 2
     * with NOTIFICATION does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult picks it out to continue
     * a pending sound assignment.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    private static boolean enabledFlag = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Scroll offset of the track-info dialog; captured in onSaveInstanceState, restored in
     * onCreate and applied by a posted scrollTo once the description row is shown.
     */
    int trackInfoScrollY;
    /**
     * The track-info texts are filled by setTrackInfo, survive recreation through the saved
     * bundle, and are read by onPrepareDialog, which hides any row whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 marks the colour as not yet resolved; onCreate replaces it with the theme colour, which
     * later names the theme in the share fallback text.
     */
    int defaultColor = -1;
    /**
     * Item whose info lookup is under way; kept in the saved bundle so a recreated progress dialog
     * restarts the lookup in onPrepareDialog, and cleared once the result dialog is shown.
     */
    AudioItem pendingTrack;
    /**
     * Uri of the last live stream whose info lookup failed; isDifferentHtml compares against it,
     * so that stream is not fetched again and an empty result is shown at once instead.
     */
    volatile String lastErrorHtml;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog fills the views and
     * onSaveInstanceState saves the scroll offset only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The running info lookup; cancelled from the progress dialog's cancel listener and from
     * onDestroy, and cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text last given to setTrackTitle; saved as StatusText and re-applied in onCreate.
     */
    private String trackTitle;
    /**
     * Options-menu refresh item, or null while the menu is not built yet or the refresh entry was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh action that came before the menu item existed;
     * onCreateOptionsMenu replays it once the item is there.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh entry; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Playlist shown by this screen; replaced by load and expand broadcasts, or by the service's
     * matching instance when the service connects.
     */
    private Playlist playlist;
    private PlaylistHolder playlistTask;
    /**
     * Set in onServiceConnected and cleared in onDestroy; uses check it for null because taps and
     * broadcasts can arrive before the bind completes or after onDestroy.
     */
    private AudioService playbackService;
    /**
     * Cache service and its bound flag, maintained by cacheConnection; the cache menu actions fall
     * back to sending intents when the service is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records; onStop cancels it, and its loops check
     * isCancelled on each step.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View references are looked up lazily with findViewById; onStop drops seekBar and titleView
     * so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Sound request carried across the permission dialogs, the write-settings screen and the
     * permission result; -1 in either means no request is pending, and each path that ends the
     * request resets both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so quick repeated taps replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private int cachedIndexA = -536870913;
    private int cachedIndexB = -536870913;
    /**
     * Whether the track list must be expanded by the playlist manager; decides load versus direct
     * build in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both service and playlist are ready; onCreate sets it false,
     * and refreshList and onServiceConnected clear it after use.
     */
    private boolean playOnConnect;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause; while
     * set, onDestroy and onUserLeaveHint leave playback running. On rotation the order onPause,
     * onStop, onRetainCustomNonConfigurationInstance, onDestroy leaves it true when onDestroy
     * checks it.
     */
    private boolean retainingInstance;
    /**
     * True between onServiceConnected and onStop or a disconnect; isPlayingThisPlaylist and the
     * bind guards depend on it.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind in flight, so onStart does not bind again while one is pending.
     */
    private boolean serviceBinding = false;
    /**
     * Local receivers, non-null exactly while registered; created in onStart and released in
     * onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on a chosen one.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action or removes it.
     */
    private boolean shareMenuShown = false;
    /**
     * Visibility to apply on the next labelBlinker tick.
     */
    private boolean labelVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that created it; used to change
     * dialogs from lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; onPause compares against it before stopping playback.
     */
    private int startRotationIndex = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; consumed once by
     * refreshList or onServiceConnected, whichever finds both playlist and service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the playback service binding and reconciles playlists: the service's list wins when
     * it matches this screen's, and an empty service gets this screen's list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to its service; the cast assumes the bound service is
            // an AudioService.
            playbackService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerControls();

            // Nothing is reconciled until a playlist exists; a playlist arriving later is handed
            // over by PlaylistManagerReceiver through updateServicePlaylist.
            if ((playlist != null)
                && (playbackService != null)) {
                final Playlist servicePlaylist = playbackService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopting the service's own instance keeps the current index and playback
                    // state shared between screen and service instead of two diverging copies.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playbackService.playerType = 1;
                        // updateCacheState returns false, so this switches the service's auto-play
                        // off.
                        playbackService.setAutoPlay(updateCacheState());
                        updateCacheState();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                        //endif
                    }
                    //endif
                } else {
                    // Only an empty or absent service playlist is replaced by this screen's; a
                    // non-empty one that does not match is left alone and the service keeps its
                    // own list.
                    playbackService.setPlaylist(playlist);
                    playbackService.playerType = 1;
                    playbackService.setAutoPlay(updateCacheState());
                }
                //endif
                updateCacheState();

                // A launch-intent track takes precedence; the return skips the playOnConnect
                // branch so only one track is started.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                    return;
                }
                if (playOnConnect) {
                    playTrackAt(0);
                    playOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is dropped; playbackService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service: it sets the service's current file, calls mergeAndDelete
     * with this screen's own cache file name, then refreshes the cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio269641_cache.dat");
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // On loss of the cache service the playlist task reference is dropped as well.
            cacheBound = false;
            playlistTask = null;
            updateCacheState();
        }
    };
    /**
     * Blinks the elapsed-time label: each tick applies labelVisible and then flips it, so starting
     * from false the label goes INVISIBLE, VISIBLE, INVISIBLE and so on.
     */
    private BlinkTimer labelBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((labelVisible) ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
            //endif
        }
    });
    /**
     * Polls the service once a second: it writes the position into the seek bar and time label and
     * reposts itself only while playing, so the loop ends by itself when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Local copy so the null check and the calls below see the same reference even if
            // playbackService is cleared meanwhile.
            final AudioService service = playbackService;
            if (service != null) {
                if (seekBar != null) {
                    final int progress = service.getCurrentPosition();
                    // -1 means the service reports no position; the else branch then shows 0:00 in
                    // the label.
                    if (progress != -1) {
                        seekBar.setProgress(progress);

                        if (currentTimeView == null) {
                            // Looked up on first use and kept in the field for later ticks.
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        //endif
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(progress));
                        }
                        //endif
                    } else {
                        seekBar.setProgress(progress);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        //endif
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                        //endif
                    }
                    //endif

                    if (service.isPlaying()) {
                        // Posting through the seek bar runs the next tick on the UI thread one
                        // second later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    //endif
                    return;
                }
                //endif
                updatePlayerControls();
            }
            //endif
        }
    };

    /**
     * Builds the share text: title, then an optional bracket of artist, album and year, then the
     * uri for remote items, all wrapped in the listening_to string. Title Song, artist A, no
     * album, year 2001 gives Song (A, 2001).
     */
    private String describeTrack(AudioItem audioItem) {
        String trackText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            // Without a title the metadata is ignored and the uri alone is used, if it is
            // non-empty.
            if ((title != null)
                && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Artist leads the bracket when present; otherwise album, then year. Album Best
                // and year 1999 with no artist give Song (Best, 1999).
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        //endif
                        if (hasYear) {
                            title += ", " + year;
                        }
                        //endif
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                        //endif
                    }
                    //endif
                    title += ")";
                }
                //endif

                if (audioItem.isRemote()) {
                    // The title is non-empty on this path, so a space always separates it from the
                    // uri.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                //endif

                trackText = title;
            } else {
                String uri = audioItem.uri;
                if ((uri != null)
                    && (uri.length() > 0)) {
                    trackText = audioItem.uri;
                }
            }
        }
        // An empty trackText still yields the listening_to format with an empty argument.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Second step of setting a sound: stores the request, then either runs setAsSound now when
     * storage access is already held, or asks for WRITE_EXTERNAL_STORAGE with the sound type as
     * request code and lets onRequestPermissionsResult finish the job.
     */
    private void requestStoragePermissionAndSet(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale is due, an explanation dialog comes first and the
            // system request only follows its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingType as request code, which equals
                                    // type unless another request replaced it while the dialog was
                                    // open.
                                    ActivityCompat.requestPermissions(Audio269641.this, new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingType
                                    );
                                    break;

                                // Cancel clears the request, so a later permission result cannot
                                // act on a stale position.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            } else {
                // No rationale needed: the system request goes out straight away and its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
            //endif
        } else {
            // We already have permission to use the storage.
            switch (type) {
                // Maps the menu group to the RingtoneManager type; SHARE and other values fall
                // through to default and do nothing.
                case RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            //endswitch

            pendingType = -1;
            // Clearing after a direct run keeps a later permission result from replaying the
            // request.
            pendingPosition = -1;
        }
        //endif
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing an age limit in
     * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadIntent = new Intent("com.dranenix.voicesofmlbb.Audio269641.PlaylistManager.action.LOAD",
            null,
            this,
            Audio269641_PlaylistManager.class);
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
            "Audio269641_playlist.json");
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(loadIntent);
    }

    /**
     * Fills the track-info fields from a lookup result. With a real result the title gains the
     * stream's song title after a blank line and the info text lists status, listeners, peak,
     * maximum and bitrate; otherwise only the item title remains.
     */
    private void setTrackInfo(AudioItem track, DownloadResult result) {
        String info;
        // The empty result is recognised by reference, matching the DownloadResult.empty() passed
        // on the error and skip paths.
        if ((result != null)
            && (result != DownloadResult.empty())) {
            final String newline = System.getProperty("line.separator");
            // Title Radio with song title Tune gives Radio, two line breaks, then Tune; an empty
            // song title leaves just Radio.
            trackInfoTitle = (result.getSongTitle().length() > 0)
                ? track.title + newline + newline + result.getSongTitle()
                : track.title;
            // A non-zero status picks the online text, zero the offline one.
            info = getString((result.status != 0)
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners,
                    result.currentListeners,
                    result.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners,
                    result.peakListeners) + newline +
                getString(R.string.metadata_max_listeners,
                    result.maxListeners) + newline +
                getString(R.string.metadata_bitrate,
                    result.bitrate);
        } else {
            trackInfoTitle = track.title;
            info = "";
        }
        //endif

        trackInfoShoutcast = info;
        // Artist, album and year are cleared here, so onPrepareDialog hides those rows for each
        // looked-up track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item, not the lookup, so it shows even when the lookup
        // failed.
        trackInfoDescription = track.description;
    }

    /**
     * Called when a lookup finishes: clears the lookup state, then posts to the handler the swap
     * from the progress dialog to the track-info dialog.
     */
    void showTrackInfo(final AudioItem track, final DownloadResult result) {
        // Cleared first so onSaveInstanceState stops saving the item and a recreation does not
        // restart the lookup.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the fields and showingTrackInfo must be set before
                    // showDialog, because onPrepareDialog only fills the views while
                    // showingTrackInfo is true.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(track, result);
                    // A new result always opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentHtml(track.uri);
                }
            });
        }
        //endif
    }

    /**
     * Applies a repeat mode to the service and to this playlist, stores its name under REPEAT_MODE
     * so getRepeatMode finds it first, and toasts the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playbackService != null) {
            playbackService.setRepeatMode(mode);
        }
        //endif
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        //endif

        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by enum name; loadRepeatMode converts it back with valueOf.
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, before the toast is shown.
                edit.commit();
            }
            //endif
        }
        //endif

        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            //endif
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
            //endif
        }
        //endif
    }

    /**
     * Shared OK/Cancel prompt; both buttons get the same listener, which tells them apart by its
     * which argument, and back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Update hooks that always report false.
    private static boolean updatePlayerControls() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean updateCacheState() {
        return false;
    }

    private static boolean updateShareState() {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the service's local
     * path for that name exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return ((cacheService != null)
            && (fileName != null)
            && (fileName.length() > 0)
            && (new File(cacheService.getLocalPath(fileName)).exists()));
    }

    /**
     * True for a non-null uri that is not the last failed one; with no failure recorded, any
     * non-null uri qualifies.
     */
    private boolean isDifferentHtml(String html) {
        return ((html != null) && (!html.equals(lastErrorHtml)));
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
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * First step of setting a sound where system settings are gated: explains why, and on OK opens
     * the system write-settings screen, whose return is handled in onActivityResult with
     * WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri selects this app's entry on the settings screen.
                            intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     * Moves the service's playback position onto a freshly loaded playlist before handing it over.
     * If the service plays track X at index 3 of its list and X sits at index 5 of the new one,
     * the new list's current index becomes 5.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if ((playbackService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = playbackService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service still holds this screen's current playlist, the search is
                // skipped and only the playback state is carried over from the service.
                if (!currentPlaylist.matches(playlist)) {
                    // A service list unrelated to both this screen's list and the new one belongs
                    // to other playback; the method returns without touching the service.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    //endif
                    int ndxPlaying = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise that item is searched for in the new
                    // list.
                    if ((ndxPlaying == -1)
                        || (!AudioItem.areSame(currentPlaylist.getItem(ndxPlaying),
                        playbackService.getCurrentItem()))) {
                        AudioItem currentItem = playbackService.getCurrentItem();
                        if (currentItem != null) {
                            // Search by item first, then by uri as a looser match; both may yield
                            // -1.
                            ndxPlaying = newPlaylist.indexOf(currentItem);
                            if (ndxPlaying == -1) {
                                ndxPlaying = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            ndxPlaying = -1;
                        }
                        //endif
                    }
                    //endif
                    if (newPlaylist.isValidIndex(ndxPlaying)) {
                        // An index of -1 or out of range leaves the new playlist's current index
                        // as it was.
                        newPlaylist.setCurrentIndex(ndxPlaying);
                    }
                    //endif
                }
                //endif
                newPlaylist.playbackState = playbackService.getPlaybackState();
            }
            //endif
            playbackService.setPlaylist(newPlaylist);
            playbackService.playerType = 1;
        }
        //endif
    }

    /**
     * Stores the title for the saved state and shows it in the track_title view, looked up again
     * whenever titleView was cleared.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        //endif

        if (titleView != null) {
            titleView.setText(title);
        }
        //endif
    }

    /**
     * Starts the row at index: marks it current in this playlist, hands the playlist to the
     * service and sends the play action with TRACK_INDEX. Nothing is sent when the adapter has no
     * item there or the service is not connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        //endif

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The index is resolved through the adapter, so it is a row position as shown on screen.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((audioItem != null)
            && (playbackService != null)) {
            playbackService.setPlaylist(playlist);
            playbackService.playerType = 1;
            playbackService.setAutoPlay(false);
            Intent playIntent = new Intent(playbackService.getPlayAction(),
                null,
                this,
                playbackService.getClass());
            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Cleared so setTrackTitle looks the view up again.
            titleView = null;
            // Binds only if not yet bound, reusing the play intent as the bind intent.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
            }
            //endif
        }
        //endif
    }

    /**
     * Final step of setting a sound: checks external storage, playlist, index, that the item is
     * not a live stream and, for ringtones, a cellular radio, toasting the first failure;
     * otherwise SetRingtoneService receives the item, folder and type.
     */
    private void setAsSound(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid index, including the -1 left once the pending position was cleared,
                // ends in the could-not-get-item toast.
                AudioItem record =
                    (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (record != null) {
                    if (record.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones need a phone radio; notification and alarm sounds do not.
                        if ((!hasCellularRadio()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            // The service does the work; its outcome comes back as a RINGTONE_SET
                            // or ERROR broadcast to SetRingtoneReceiver.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", record);
                            serviceIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            serviceIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE",
                                type);
                            startService(serviceIntent);
                        }
                        //endif
                    }
                    //endif
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
                //endif
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            //endif
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
        //endif
    }

    /**
     * Localised name of a RingtoneManager type for the toasts; only the three sound types are
     * valid.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                // Any other value is a caller error and throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        //endswitch

        return getString(resId);
    }

    /**
     * Returns soundboard_event.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the manager: seeds it with a playlist built
     * without adding tracks but carrying the id, modes and class name, then sends the four
     * resource array ids. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dranenix.voicesofmlbb.Audio269641.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio269641_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio269641/playlist_77";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();
        // Stored in the manager's static slot before the expand request is sent.
        Audio269641_PlaylistManager.setLoadedPlaylist(builder.build());

        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio269641_track_files);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio269641_track_titles);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio269641_track_descriptions);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio269641_track_types);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
            "Audio269641_playlist.json");
        // Passes true under SAVE_AFTER_EXPANDING; the PLAYLIST_EXPANDED handler, unlike the LOADED
        // one, does not call savePlaylist itself.
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(expandIntent);

        // The refresh action stays shown until the expanded or error broadcast, or onStop, hides
        // it.
        showRefreshAction();
    }

    /**
     * Shows the current playlist, restores the saved scroll position, then starts any pending
     * auto-play only when the service is stopped, or paused on a different playlist; if the
     * service is playing, or paused on this same list, the request is dropped without playing.
     */
    private void refreshList() {
        // Before onCreate has found the recycler there is nothing to fill.
        if (recyclerView == null) {
            return;
        }
        //endif

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity in three roles; later calls
            // only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio269641));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
            //endif
        }
        //endif

        restoreListPosition();

        // Without a service, autoPlayTrack and playOnConnect stay pending for onServiceConnected.
        if ((playlist != null) && (playbackService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist;
                // Example: service paused on another screen's list, samePlaylist false, so the
                // launch track plays; paused on this list, it stays paused.
                samePlaylist = playlist.matches(playbackService.getPlaylist());
                if (playbackService.isStopped()
                    || (playbackService.isPaused() && (!samePlaylist))) {
                    playTrackAt(autoPlayTrack);
                }
                //endif
                autoPlayTrack = -1;
            } else {
                // Without a pending launch track, track 0 starts only when playOnConnect asked for
                // it.
                if (!playOnConnect) {
                    return;
                }
                //endif
                boolean samePlaylist;
                samePlaylist = playlist.matches(playbackService.getPlaylist());
                if (playbackService.isStopped()
                    || (playbackService.isPaused() && (!samePlaylist))) {
                    playTrackAt(0);
                }
                //endif
            }
            //endif
            playOnConnect = false;
        }
        //endif
    }

    /**
     * Resolution order is stored preference, then this playlist's mode, then the service's, then
     * OFF; loadRepeatMode gives OFF when nothing is stored, so the fallbacks only run when it
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (playbackService != null) {
                    repeatMode = playbackService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        //endif

        return repeatMode;
    }

    /**
     * The result is the SEQUENTIAL value set on the first line; it feeds the playlists built in
     * onCreate, expandPlaylist and PlaylistManagerReceiver.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (playbackService != null) {
                    shuffleMode = playbackService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        //endif

        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE from the same preferences file that setRepeatMode writes, defaulting to
     * OFF; valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if (prefs != null) {
            String szMode = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(szMode);
        }
        //endif

        return repeatMode;
    }

    /**
     * Scrolls to the row index saved by saveListPosition in this activity's own preferences, or to
     * the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
            //endif
        }
        //endif
    }

    /**
     * Saves the first fully visible row so restoreListPosition can return to it; called in onPause
     * and before a refresh rebuilds the list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no item is completely visible.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            //endif

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    edit.commit();
                }
            }
            //endif
        }
        //endif
    }

    /**
     * True when the service is bound and holds a playlist matching this screen's; prev/next
     * routing and AudioServiceReceiver depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return ((playbackService != null)
            && (playlist != null)
            && (playlist.matches(playbackService.getPlaylist())));
    }

    /**
     * Runtime write-settings access exists from API 23 (M); earlier versions count as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ? Settings.System.canWrite(this)
            : true;
    }

    /**
     * A device without a TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports
     * none, which hides the ringtone entry and blocks ringtone setting.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((telephonyManager == null)
            || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise refreshInProgress stays
     * true and onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshAction() {
        refreshInProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        //endif
    }

    /**
     * Collapses the action view if present and clears any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        //endif

        refreshInProgress = false;
    }

    /**
     * Stores this playlist in the manager's static slot, then sends SAVE for the same JSON file
     * that loadPlaylistWithMaxAge reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dranenix.voicesofmlbb.Audio269641.PlaylistManager.action.SAVE",
            null,
            this,
            Audio269641_PlaylistManager.class);
        saveIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
            "Audio269641_playlist.json");
        Audio269641_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Row taps: negative positions, such as RecyclerView.NO_POSITION, are ignored; others play the
     * row and log a Play event.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        //endif

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269641");
    }

    /**
     * Builds the row menu: each entry's item id is the row position and its group id the action,
     * which onContextItemSelected reads back; an invalid position yields an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            //endif

            if ((ringtoneAllowed) && (hasCellularRadio())) {
                // The ringtone entry needs both the flag and a cellular radio, matching the check
                // in setAsSound.
                menu.add(
                    RINGTONE,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
            }
            //endif

            if (notificationAllowed) {
                menu.add(
                    NOTIFICATION,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }
            //endif

            if (alarmAllowed) {
                menu.add(
                    ALARM,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }
            //endif

            if (shareAllowed) {
                menu.add(
                    SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share);
            }
            //endif
        }
        //endif
    }

    @Override
    protected void setContentView() {
        // Layout for the base class to install.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269641_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper with the string material.
        return helper.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Return from the write-settings screen: the result code is not used, canWriteSettings is
     * checked directly. If access is now granted and a request is pending, the chain continues to
     * the storage step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingType != -1)
                    && (pendingPosition != -1)) {
                    requestStoragePermissionAndSet(pendingType, pendingPosition);
                }
                //endif
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
            //endif
        }
        //endif

        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player buttons, dispatched by view id; unknown ids do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        //endif

        final int id = v.getId();
        if (id == R.id.play) {
            if (playbackService != null) {
                // Play hands this playlist to the service and plays its current index, or 0 when
                // there is no playlist.
                playbackService.setPlaylist(playlist);
                playbackService.playerType = 1;
                Intent playIntent;
                playIntent = new Intent(playbackService.getPlayAction(),
                    null,
                    this,
                    playbackService.getClass());
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269641");
            }
        } else {
            if (id == R.id.pause) {
                if (playbackService != null) {
                    startService(new Intent(playbackService.getPauseAction(),
                        null,
                        this,
                        playbackService.getClass()));
                }
            } else {
                if (id == R.id.stop) {
                    if (playbackService != null) {
                        startService(new Intent(playbackService.getStopAction(),
                            null,
                            this,
                            playbackService.getClass()));
                    }
                } else {
                    if (id == R.id.prev) {
                        // When the service is playing this list it moves the track; otherwise only
                        // this list's cursor moves and the rows redraw to show it.
                        if (isPlayingThisPlaylist()) {
                            startService(new Intent(playbackService.getPreviousAction(),
                                null,
                                this,
                                playbackService.getClass()));
                        } else {
                            if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                //endif
                            } else {
                                Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            }
                            //endif
                        }
                        //endif
                    } else {
                        if (id == R.id.next) {
                            if (isPlayingThisPlaylist()) {
                                startService(new Intent(playbackService.getNextAction(),
                                    null,
                                    this,
                                    playbackService.getClass()));
                            } else {
                                if (playlist != null) {
                                    playlist.next(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    //endif
                                } else {
                                    Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                                }
                                //endif
                            }
                            //endif
                        } else {
                            if (id == R.id.indicator_shuffle) {
                                // The chosen shuffle mode is not applied here.
                                String message;
                                Playlist.ShuffleMode mode;
                                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                    mode = Playlist.ShuffleMode.SHUFFLE;
                                    message = getString(R.string.audio_shuffle_is_on);
                                } else {
                                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                                    message = getString(R.string.audio_shuffle_is_off);
                                }
                                //endif
                            } else {
                                if (id == R.id.indicator_repeat) {
                                    String message;
                                    Playlist.RepeatMode mode;
                                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                                    // persisting the new mode and toasting its message; a stored
                                    // ONE_TRACK becomes ALL_TRACKS on the next tap.
                                    switch (getRepeatMode()) {
                                        case OFF:
                                            mode = Playlist.RepeatMode.ONE_TRACK;
                                            message = getString(R.string.repeating_current_song);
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
                                    //endswitch
                                }
                                //endif
                            }
                            //endif
                        }
                        //endif
                    }
                    //endif
                }
                //endif
            }
            //endif
        }
        //endif
    }

    /**
     * Row-menu actions: group id picks the action and item id is the playlist position. Item id -1
     * and unknown groups go to the base class, while handled groups return true even when their
     * action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        //endif

        switch (item.getGroupId()) {
            case RINGTONE:
                if (ringtoneAllowed) {
                    // Sound entries run two checks in order, write-settings access then storage
                    // permission. On API 23 or later without settings access the chain runs
                    // requestWriteSettingsPermission, the settings screen, onActivityResult,
                    // requestStoragePermissionAndSet, and ends in setAsSound directly or through
                    // onRequestPermissionsResult.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(RINGTONE, index);
                    }
                    //endif
                }
                //endif
                break;

            case NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION, index);
                    }
                    //endif
                }
                //endif
                break;

            case ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(ALARM, index);
                    } else {
                        requestWriteSettingsPermission(ALARM, index);
                    }
                    //endif
                }
                //endif
                break;

            case SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Share text comes from describeTrack; if it is empty the theme-name
                            // text is used.
                            String trackText = describeTrack(track);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to,
                                    ThemeHelper.getThemeName(this, defaultColor));
                            }
                            //endif
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                        //endif
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    //endif
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    //endif
                }
                //endif
                break;

            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // Records the item and shows the progress dialog; onPrepareDialog for that
                        // dialog starts the lookup.
                        pendingTrack = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    //endif
                }
                //endif
                break;

            case MENU_DOWNLOAD_AS:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    // Only cacheable items that are not live streams are downloaded.
                    if ((trackItem != null)
                        && (trackItem.isCacheable())
                        && (!trackItem.type.isLiveStream())) {
                        // Distinct request codes from IdGenerator keep the two PendingIntents
                        // apart, since PendingIntents with equal intents and request codes are the
                        // same one regardless of extras.
                        int requestCode = IdGenerator.nextId();
                        // Local copy of the playlist whose id goes into the play intent.
                        Playlist playlistFrozen = playlist;
                        String title = trackItem.title;
                        // Play intent handed to the cache service, carrying the track index,
                        // player type, playlist id, manager prefix, title and a nested
                        // PendingIntent for the manager's load of this screen's JSON file.
                        Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if (playlistFrozen != null) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID",
                                playlistFrozen.id);
                        }
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio269641_PlaylistManager.getPrefix());
                        if ((title != null)
                            && (!title.isEmpty())) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        }
                        //endif
                        Intent loadIntent = Audio269641_PlaylistManager.createLoadIntent(this,
                            "Audio269641_playlist.json");
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                IdGenerator.nextId(),
                                loadIntent,
                                0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                            requestCode,
                            playIntent,
                            0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true and the play intent
                            // attached.
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri,
                                    false,
                                    true,
                                    pendingIntent);
                            } else {
                                Intent serviceIntent =
                                    new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                    trackItem.uri);
                                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                                startService(serviceIntent);
                            }
                            //endif
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio269641");
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                        //endif
                    }
                    //endif
                }
                //endif
                break;

            case MENU_CACHE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if ((trackItem != null)
                        && (trackItem.isCacheable())
                        && (!trackItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri);
                        } else {
                            Intent serviceIntent =
                                new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                trackItem.uri);
                            // Plain caching: AUTOPLAY false and no play intent.
                            serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        //endif
                    }
                    //endif
                }
                //endif
                break;

            case MENU_CANCEL:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if ((playlist != null)
                    && (cacheService != null)) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                    //endif
                }
                //endif
                break;

            case MENU_PLAYITEM:
            case MENU_PLAYITEM2:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269641");
                break;

            // Pause and stop act only when the service holds this list and the index is playable;
            // other rows are ignored.
            case MENU_PAUSE:
                if ((playbackService != null)
                    && (playlist != null)) {
                    boolean samePlaylist =
                        playlist.matches(playbackService.getPlaylist());
                    if ((samePlaylist) && (playlist.isPlayable(index))) {
                        playbackService.playerType = 1;
                        playbackService.setAutoPlay(false);
                        Intent pauseIntent =
                            new Intent(playbackService.getPauseAction(),
                                null,
                                this,
                                playbackService.getClass());
                        startService(pauseIntent);
                    }
                    //endif
                }
                //endif
                break;

            case MENU_STOP:
                if ((playbackService != null)
                    && (playlist != null)) {
                    boolean samePlaylist =
                        playlist.matches(playbackService.getPlaylist());
                    if ((samePlaylist) && (playlist.isPlayable(index))) {
                        playbackService.playerType = 1;
                        playbackService.setAutoPlay(false);
                        Intent stopIntent =
                            new Intent(playbackService.getStopAction(),
                                null,
                                this,
                                playbackService.getClass());
                        startService(stopIntent);
                    }
                    //endif
                }
                //endif
                break;

            case MENU_STOP2:
                if ((playbackService != null)
                    && (playlist != null)) {
                    boolean changed = false;
                    boolean samePlaylist =
                        playlist.matches(playbackService.getPlaylist());
                    // Rewinds: for this list's playable row it seeks the service to 0 and resets
                    // the row's cache progress; for other rows it only resets cache progress, when
                    // the cache service is bound. Either change redraws the rows.
                    if ((samePlaylist) && (playlist.isPlayable(index))) {
                        playbackService.playerType = 1;
                        playbackService.setAutoPlay(false);
                        playbackService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(index), 0);
                        }
                        //endif
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    //endif

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        //endif
                    }
                    //endif
                }
                //endif
                break;

            case MENU_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // Deletion goes to the bound service directly, or through a DELETE intent
                        // when it is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCache(trackItem.uri);
                        } else {
                            Intent serviceIntent;
                            serviceIntent =
                                new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                trackItem.uri);
                            startService(serviceIntent);
                        }
                        //endif
                    }
                    //endif
                }
                //endif
                break;

            default:
                return super.onContextItemSelected(item);
        }
        //endswitch

        return true;
    }

    /**
     * Sets up the list, restores saved dialog and menu state, reads the launch track, then chooses
     * where the playlist comes from: nothing new while the manager is busy, a load from the saved
     * JSON for expandable lists, or a direct build from resource arrays. It ends by directing
     * volume keys at music, loading the banner and recording the rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager for service events.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269641_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not resize the recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still at the -1 default.
        if (defaultColor == -1) {
            defaultColor = ThemeHelper.getThemeColor(this);
        }
        //endif

        boolean restored;
        // restored ends true when the dialog was showing or a lookup was pending, which switches
        // the load below to a max age of 0.
        if (savedInstanceState != null) {
            restored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restored;
            // Key names must match those written in onSaveInstanceState.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restored = true;
            }
            //endif
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            // Re-applied so the title view shows it after recreation.
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            // Keeps expandability from before recreation, so onRestart and onStop act the same way
            // afterwards.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restored = false;
        }
        //endif

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        //endif

        playOnConnect = false;
        if (!Audio269641_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist goes through the manager, and the refresh entry is kept in
            // the menu.
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio269641_track_types,
                    R.array.Audio269641_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Fresh start: max age 86400000 ms, which is 24 hours; after a restore with dialog
                // state: 0.
                loadPlaylistWithMaxAge((!showingTrackInfo && !restored)
                    ? 86400000L
                    : 0L);
            } else {
                // Non-expandable: the playlist is built on the spot from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio269641/playlist_77";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                    R.array.Audio269641_track_files,
                    R.array.Audio269641_track_titles,
                    R.array.Audio269641_track_descriptions,
                    R.array.Audio269641_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
            //endif
        } else {
            // The task is running, don't generate a new playlist.
            if (savedInstanceState == null) {
                // On a fresh start expandability and the refresh entry still need working out;
                // after recreation they came from the bundle.
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio269641_track_types,
                        R.array.Audio269641_track_files);
                refreshNeeded = playlistExpandable;
            }
            //endif
            // But restore the actionbar status.
            if (Audio269641_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
            //endif
        }
        //endif

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the contentAdLayout container.
        AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager =
            (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Baseline rotation used by onPause.
            startRotationIndex = display.getRotation();
        }
        //endif
    }

    /**
     * Builds the managed dialogs; their contents are filled later by onPrepareDialog each time a
     * dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closing by OK or cancel clears the flag, so the dialog is
                                    // neither re-filled nor saved as open.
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and discards the managed dialog with
                        // removeDialog; with no task running the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            Audio269641.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                        //endif
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        //endswitch

        return dialog;
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh entries by their
     * flags; a refresh requested earlier is replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Share appears as an always-shown action with its icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        //endif

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        //endif

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded again after the base class's delayed ad load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the activity really ends, but not while it hands over an instance for a
     * configuration change; also cancels any info lookup and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if ((playbackService != null)
            && (!retainingInstance)
            && (playbackService.isPlaying())) {
            Intent stopIntent = new Intent(playbackService.getStopAction(),
                null,
                this,
                playbackService.getClass());
            startService(stopIntent);
        }
        //endif

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        //endif
        pendingTrack = null;

        // Cleared so callbacks after destruction see no service.
        playbackService = null;
        super.onDestroy();
    }

    /**
     * Options actions; unhandled ones, including both shuffle entries, fall through to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Position saved before expanding so refreshList returns the rebuilt list to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269641");
                break;

            // Repeat entries need a playlist; without one they go to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String trackText = "";
                // While the service is active, the share text uses its now-playing text, skipping
                // the no_track placeholder, plus the uri of a remote current item; otherwise it
                // describes this list's current item.
                if ((playbackService != null) && (playbackService.isActive())) {
                    String trackName = playbackService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0)
                        && (!trackName.equals(getString(R.string.no_track)))) {
                        trackText = getString(R.string.listening_to, trackName);
                    }
                    //endif

                    AudioItem currentTrack = playbackService.getCurrentItem();
                    if ((currentTrack != null) && (currentTrack.isRemote())) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        //endif
                        trackText = trackText + currentTrack.uri;
                    }
                    //endif
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        trackText = describeTrack(playlist.getCurrentItem());
                    }
                    //endif
                }
                //endif

                String shareText = (trackText.length() == 0)
                    ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, defaultColor))
                    : trackText;

                // Empty text falls back to a listening_to line naming the theme.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;

            // Stop from the menu works whichever playlist the service holds.
            case R.id.stop:
                if (playbackService != null) {
                    startService(new Intent(playbackService.getStopAction(),
                        null,
                        this,
                        playbackService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }
        //endswitch

        return (handled) || (super.onOptionsItemSelected(item));
    }

    /**
     * Stops playback on leaving the screen unless the display rotation differs from the one
     * recorded in onCreate, then saves the list position and clears retainingInstance. Started in
     * rotation 0 and paused in rotation 1, playback keeps going.
     */
    @Override
    public void onPause() {
        super.onPause();

        if ((playbackService != null) && (playbackService.isPlaying())) {
            WindowManager windowManager =
                (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                int index = display.getRotation();
                if (startRotationIndex == index) {
                    Intent stopIntent = new Intent(playbackService.getStopAction(),
                        null,
                        this,
                        playbackService.getClass());
                    startService(stopIntent);
                }
                //endif
            }
            //endif
        }
        //endif

        saveListPosition();
        // Reset so a later onDestroy stops playback unless a new retain call sets it again.
        retainingInstance = false;
    }

    /**
     * Refreshes a managed dialog before each showing: the track-info dialog gets its texts, and
     * the progress dialog starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Skipped when the dialog is not marked as showing or its view has not been inflated.
            if ((showingTrackInfo)
                && (trackInfoView != null)) {
                TextView view;
                View headingView;
                View separatorView;
                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    // An empty title shows the no-title text.
                    view.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }
                //endif

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                separatorView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each row shows heading, separator and text together or hides all three with
                // GONE; setTrackInfo leaves artist, album and year empty, so those rows collapse.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    //endif
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    //endif
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                    //endif
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    //endif
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    //endif
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    //endif
                }
                //endif

                headingView = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    //endif
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    //endif
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                    //endif
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    //endif
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    //endif
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    //endif
                }
                //endif

                headingView = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    //endif
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    //endif
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                    //endif
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    //endif
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    //endif
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    //endif
                }
                //endif

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    //endif
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    //endif
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                    //endif
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    //endif
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    //endif
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    //endif
                }
                //endif

                headingView = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                    && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    //endif
                    if (separatorView != null) {
                        separatorView.setVisibility(View.VISIBLE);
                    }
                    //endif
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the current layout pass rather
                        // than during preparation.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        //endif
                    }
                    //endif
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    //endif
                    if (separatorView != null) {
                        separatorView.setVisibility(View.GONE);
                    }
                    //endif
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    //endif
                }
                //endif
            }
            //endif
        } else {
            // Starts the lookup for pendingTrack: live streams through StreamInfoTask, assets from
            // their file descriptor, other items by uri.
            if (id == DIALOG_GETTING_TRACK_INFO) {
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A stream that failed last time is not fetched again; an empty result is
                        // shown right away.
                        if (isDifferentHtml(track.uri)) {
                            pendingTrack = track;
                            StreamInfoTask streamInfoTask =
                                new StreamInfoTask(new Downloader.DownloadListener() {
                                    @Override
                                    public void onResult(DownloadResult data) {
                                        showTrackInfo(track, data);
                                    }

                                    @Override
                                    public void onError(final String url, final int code) {
                                        // Recording the failed uri keeps the next request for it
                                        // from fetching.
                                        lastErrorHtml = track.uri;
                                        showTrackInfo(track, DownloadResult.empty());
                                    }
                                });
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(track.uri);
                        } else {
                            showTrackInfo(track, DownloadResult.empty());
                        }
                        //endif
                    } else {
                        pendingTrack = track;
                        // Results for non-stream items go to a callback object that receives this
                        // activity and the track.
                        final TrackInfoCallback trackInfoListener = new Audio269641TrackInfoLoadedCallback(this, track);
                        if (track.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                            trackInfoTask = assetTask;
                            try {
                                String trackUrl = track.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Assets in a folder are opened as folder/uri; folder sounds and
                                // uri a.mp3 give sounds/a.mp3.
                                if ((folder != null) && (!"".equals(folder))) {
                                    trackUrl = folder + "/" + trackUrl;
                                }
                                //endif
                                AssetFileDescriptor fd = getAssets().openFd(trackUrl);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                // On an open failure the lookup state is cleared and the progress
                                // dialog is removed through the handler, after this method
                                // returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                                //endif
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(trackInfoListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(track.uri);
                        }
                        //endif
                    }
                    //endif
                } else {
                    // No pending item: the progress dialog is removed through the handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    //endif
                }
                //endif
            }
        }
        //endif
    }

    /**
     * Checks the repeat submenu entry that matches getRepeatMode, with off as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int idSelected = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        idSelected = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        idSelected = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                //endswitch
                item = submenu.findItem(idSelected);
                if (item != null) {
                    item.setChecked(true);
                }
                //endif
            }
            //endif
        }
        //endif

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Final step of the storage request: the request code is the sound type, and a grant in the
     * first result runs setAsSound for pendingPosition. An empty result array, as for an
     * interrupted request, counts as denied, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                //endif
                break;

            case NOTIFICATION:
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                //endif
                break;

            case ALARM:
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                //endif
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        //endswitch
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable lists on return to the screen: refreshes the ad and reloads by the manager's
     * status, expanding again if the last state was EXPANDED or loading the saved file with a
     * 24-hour max age if it was SAVED; other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio269641_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
            //endif
        }
        //endif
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
        // Lets onDestroy tell a configuration change from a real finish.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup, dialog and menu state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only an unfinished lookup is saved; its presence makes onCreate treat the state as
        // restored.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        //endif

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise no offset is stored and onCreate reads 0.
        if ((showingTrackInfo)
            && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
            //endif
        }
        //endif

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }

    /**
     * Binds the playback service once per start and registers the three local receivers if they
     * are not registered; onStop undoes both, so the two methods must stay in step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while one is still in progress.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START",
                null,
                this,
                SoundboardService.class);
            // Player type 1, as in this class's play intents.
            startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        //endif

        if (audioReceiver == null) {
            // Service events: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        //endif

        if (ringtoneReceiver == null) {
            // Outcomes of SetRingtoneService.
            IntentFilter filter =
                new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        //endif

        if (playlistReceiver == null) {
            // Playlist manager outcomes for this screen's playlist: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter filter = new IntentFilter(
                "com.dranenix.voicesofmlbb.Audio269641.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269641.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269641.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269641.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        //endif
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service, unregisters receivers, drops cached views and collapses the
     * refresh action.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Audio269641_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        //endif

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        //endif

        if (serviceBound) {
            // Unbinding only when bound avoids the IllegalArgumentException unbindService throws
            // for a connection that is not registered.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        //endif

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        //endif
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        //endif
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        //endif

        titleView = null;
        // seekBar and titleView are looked up again on next use.
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int content,
                                        final int background) {
        // -1 means no content colour, so the previous toolbarColor is kept.
        if (content != -1) {
            toolbarColor = content;
        }
        //endif
    }

    /**
     * When the user leaves by choice, such as pressing Home, playback stops unless an instance is
     * being retained.
     */
    @Override
    protected void onUserLeaveHint() {
        if ((playbackService != null)
            && (!retainingInstance)
            && (playbackService.isPlaying())) {
            Intent stopIntent = new Intent(playbackService.getStopAction(),
                null,
                this,
                playbackService.getClass());
            startService(stopIntent);
        }
        //endif
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR outcomes of SetRingtoneService.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(event)) {
                "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(event);
            }
            //endif
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded lists replace this screen's playlist,
     * keep the current repeat and shuffle modes, inherit the service's current track and
     * redisplay; not-loaded triggers an expansion from resources; an ERROR with status
     * ERROR_EXPANDING collapses the refresh action.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio269641.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when the service has no list or holds
                // this screen's old one, so the new list is handed to it below.
                boolean isSelection = false;
                if ((playbackService != null)
                    && ((playbackService.getPlaylist() == null)
                    || (playbackService.getPlaylist().matches(playlist)))) {
                    isSelection = true;
                }
                //endif
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result leaves the screen unchanged.
                Playlist playlist2 = Audio269641_PlaylistManager.getLoadedPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    // Saved again so the file holds the modes set just above.
                    savePlaylist();

                    if (isSelection) {
                        playbackService.setPlaylist(playlist);
                        playbackService.playerType = 1;
                    }
                    //endif
                    updateShareState();
                    updatePlayerControls();
                    updateCacheState();
                }
                //endif
            } else {
                if ("com.dranenix.voicesofmlbb.Audio269641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Nothing saved to load, so the list is rebuilt from the resource arrays.
                    expandPlaylist();
                } else {
                    // After an expansion the refresh action is collapsed whether or not a playlist
                    // was delivered.
                    if ("com.dranenix.voicesofmlbb.Audio269641.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean isSelection = false;
                        if ((playbackService != null)
                            && ((playbackService.getPlaylist() == null)
                            || (playbackService.getPlaylist().matches(playlist)))) {
                            isSelection = true;
                        }
                        //endif
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist playlist2 = Audio269641_PlaylistManager.getLoadedPlaylist();
                        if (playlist2 != null) {
                            playlist = playlist2;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            updateServicePlaylist(playlist);
                            refreshList();

                            if (isSelection) {
                                playbackService.setPlaylist(playlist);
                                playbackService.playerType = 1;
                            }
                            //endif
                            updateCacheState();
                        }
                        //endif

                        hideRefreshAction();
                    } else {
                        if ((!"com.dranenix.voicesofmlbb.Audio269641.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                            && ("com.dranenix.voicesofmlbb.Audio269641.PlaylistManager.broadcast.ERROR".equals(action))) {
                            String szStatus =
                                intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                            if (szStatus != null) {
                                // valueOf throws IllegalArgumentException for a status name that
                                // is not a PlaylistStatus.
                                PlaylistStatus status = PlaylistStatus.valueOf(szStatus);
                                switch (status) {
                                    case ERROR_EXPANDING:
                                        hideRefreshAction();
                                        break;

                                    default:
                                        break;
                                }
                                //endswitch
                            }
                            //endif
                        }
                        //endif
                    }
                    //endif
                }
                //endif
            }
            //endif
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheState();
        }
    }

    /**
     * Mirrors playback events onto this screen, but only while the service plays this screen's
     * playlist; events for other playlists are dropped.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            //endif

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                // Let the adapter(s) know whether to show Play vs Pause
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                //endif
            } else {
                if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        // The maximum is refreshed from the service's duration on each update so
                        // the bar fits the current track.
                        int playPos = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                        if (playbackService != null) {
                            seekBar.setMax(playbackService.getDuration());
                        }
                        seekBar.setProgress(playPos);

                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        //endif

                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(playPos));
                        }
                        //endif
                    } else {
                        updatePlayerControls();
                    }
                    //endif
                } else {
                    if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        updateNowPlayingText();
                    } else {
                        // Only ERROR acts here: its message replaces the track title.
                        if ((!"com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action))
                            && ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action))) {
                            String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                            if (message != null) {
                                setTrackTitle(message);
                            }
                            //endif
                        }
                        //endif
                    }
                    //endif
                }
                //endif
            }
            //endif
        }
    }

    /**
     * Reconciles the cache service's records with files on disk and, when the playback service is
     * bound, with what it is playing; returns whether any record changed so onPostExecute can
     * redraw the rows.
     */
    final class CacheSyncTask
        extends AsyncTask {
        Audio269641 activity;

        @Override
        protected Object doInBackground(Object... params) {
            // Runs off the UI thread and reads the activity's fields directly.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                // A record flagged downloaded keeps the flag only when this setting is on and its
                // file exists.
                boolean removeCache = CachePreferences.isCacheEnabled();
                // When on, records in the QUEUED state are downloaded now.
                boolean keepSynced = CachePreferences.isAutoDownloadEnabled();
                if (activity.playbackService != null) {
                    boolean playingPlaylist =
                        activity.playlist.matches(activity.playbackService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty(); the playingPlaylist checks below also guard the status
                    // updates.
                    AudioItem playingItem = (playingPlaylist)
                        ? activity.playbackService.getCurrentItem()
                        : AudioItem.empty();

                    int n = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; (i < n) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean matches = item.isSameAs(playingItem);
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem entry = activity.cacheService.getCacheItem(url);
                                if (entry.downloaded) {
                                    // Example: setting on but file deleted, so the record is
                                    // unflagged and changed is set.
                                    if (!(removeCache && activity.isCachedFilePresent(entry.fileName))) {
                                        activity.cacheService.markDownloaded(url, false);
                                        changed = true;
                                    }
                                    //endif
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record without the flag is flagged when its
                                    // file exists with the setting on, and otherwise reset to
                                    // NONE.
                                    if (removeCache && activity.isCachedFilePresent(entry.fileName)) {
                                        // It still exists, so update the file status.
                                        activity.cacheService.markDownloaded(url, true);
                                    } else {
                                        // It's gone, so mark it as missing
                                        activity.cacheService.setCacheStatus(
                                            url,
                                            CacheItem.CacheState.NONE);
                                    }
                                    //endif
                                    changed = true;
                                }
                                //endif

                                CacheItem.CacheState status = entry.state;
                                if ((keepSynced) && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()
                                        && (!item.type.isLiveStream())) {
                                        activity.cacheService.download(item.uri);
                                    }
                                    //endif
                                } else {
                                    // A record still shown as PLAYING or STREAMING for a track
                                    // that is not current is set to STOPPED.
                                    if (((status == CacheItem.CacheState.PLAYING)
                                        || (status == CacheItem.CacheState.STREAMING))
                                        && ((!playingPlaylist)
                                        || (!matches))) {
                                        // Obviously not playing anymore...
                                        activity.cacheService.setCacheStatus(
                                            url,
                                            CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                    //endif
                                }
                                //endif
                            }
                            //endif
                            if (playingPlaylist && matches) {
                                CacheItem.CacheState playState;
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, untouched when
                                // stopped.
                                if (activity.playbackService.isPlaying()) {
                                    if (activity.playbackService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.playbackService.isPaused()) {
                                        // Stopped: the record stays as it is and the loop moves to
                                        // the next item.
                                        continue;
                                    }
                                    //endif
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                //endif
                                activity.cacheService.setCacheStatus(url, playState);
                                changed = true;
                            }
                            //endif
                        }
                        //endif
                    }
                } else {
                    // Without a bound playback service only the file checks run.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem entry = activity.cacheService.getCacheItem(url);
                                if (entry.downloaded) {
                                    if (removeCache && activity.isCachedFilePresent(entry.fileName)) {
                                        continue;
                                    }
                                    //endif
                                    activity.cacheService.markDownloaded(url, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    //endif
                                    if (removeCache && activity.isCachedFilePresent(entry.fileName)) {
                                        // It still exists, so update the file status.
                                        activity.cacheService.markDownloaded(url, true);
                                    } else {
                                        // It's gone, so mark it as missing
                                        activity.cacheService.setCacheStatus(
                                            url,
                                            CacheItem.CacheState.NONE);
                                    }
                                    //endif
                                }
                                //endif
                                changed = true;
                            }
                            //endif
                        }
                        //endif
                    }
                }
                //endif - has playback service
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            //endif

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object data) {
            // Boxed result from doInBackground; the rows redraw only if work was done and the task
            // was not cancelled.
            Boolean didWork = (Boolean) data;
            if ((!isCancelled())
                && (didWork)
                && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter;
                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                //endif
            }
            //endif
        }
    }
}
