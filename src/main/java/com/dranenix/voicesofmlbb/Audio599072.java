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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so all row actions route back into the methods
 * below.
 */
public class Audio599072 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sAutoPlayEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text put in the track title view; onSaveInstanceState stores it and onCreate shows it
     * again after recreation.
     */
    private String statusText;
    /**
     * Filled by soundboardConnection once the bind completes and cleared in onDestroy, so nearly
     * every use below checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the cache actions in onContextItemSelected fall back to sending intents
     * to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the receivers, so
     * it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
     * it stays null until that dialog has been built once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text; onSaveInstanceState reads it from the live
     * view and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * These text fields feed the track-info dialog. onPrepareDialog hides a section when its field
     * is null or empty, and all of them are saved in the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. A non-null value means a lookup is in progress; it
     * is saved as a parcelable, and when it is present on restore onCreate treats the lookup as
     * still pending.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isDifferentFromLastError. For a live stream whose uri equals it,
     * onPrepareDialog skips the network lookup and shows an empty result.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. It is consumed once, by
     * setupAdapter or by the service connection, whichever finds both playlist and service ready,
     * and plays track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is being rebuilt; onDestroy
     * and onUserLeaveHint skip stopping playback while it is true.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null when the options menu is not built yet or the refresh item was removed;
     * showRefreshAction then defers the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded; decides whether onCreateOptionsMenu keeps the
     * refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; saved so it is shown again after recreation,
     * and a true value makes onCreate load the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistHolder pendingPlaylistTask;
    /**
     * Looked up lazily by AudioServiceReceiver and cleared in onStop, so a rebuilt layout is found
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * -1 means the theme color index has not been read yet; onCreate fills it on first run.
     */
    int themeIndex = -1;
    /**
     * Sound-setting request kept across permission prompts: type 1, 2 or 3 and the row position,
     * with -1 in both meaning no request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int noPositionSentinel = -536870913;
    private int noPositionSentinelAlt = -536870913;
    /**
     * serviceBound is set by the connection callback, while serviceStartRequested is set as soon
     * as bindService is called; together they keep onStart and playTrack from binding twice before
     * the callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These flags choose which context-menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on, and whether the share item stays in the options menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = false;
    private boolean showShareMenuItem = false;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the dialog
     * work in showTrackInfo, run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation seen in onCreate; onPause compares it with the current rotation to tell a
     * real exit from a rotation.
     */
    private int initialRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, with -1 meaning none; it takes priority
     * over autoPlayPending and is cleared once used.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Receives the bound audio service and reconciles its playlist with the one this screen holds.
     */
    private ServiceConnection soundboardConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // running AudioService instance.
            Audio599072.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio599072.this.serviceBound = true;
            // Nothing is reconciled until the playlist has been loaded; if it loads later, the
            // playlist receiver and setupAdapter handle the service instead.
            if (Audio599072.this.playlist != null && Audio599072.this.audioService != null) {
                Playlist playlist = Audio599072.this.audioService.getPlaylist();
                // An idle service gets this playlist. If the service already plays the same
                // playlist, the screen adopts the service's copy instead, so the current index and
                // playback state shown match what is playing. A different playlist in the service
                // is left untouched.
                if (playlist == null || playlist.size() == 0) {
                    Audio599072.this.audioService.setPlaylist(Audio599072.this.playlist);
                    Audio599072.this.audioService.playerType = 1;
                    Audio599072.this.audioService.setAutoPlay(false);
                } else if (Audio599072.this.playlist.isSamePlaylist(playlist)) {
                    // Replacing the field alone is not enough; the adapter must get the same
                    // object or the rows keep showing the old copy.
                    Audio599072.this.playlist = playlist;
                    Audio599072.this.audioService.playerType = 1;
                    Audio599072.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio599072.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // Auto-play is resolved here when the playlist was ready before the bind finished;
                // otherwise setupAdapter resolves it when the playlist arrives. An explicit track
                // index wins over the plain pending flag, which plays track 0.
                if (Audio599072.this.autoPlayTrackIndex >= 0) {
                    Audio599072.this.playTrack(Audio599072.this.autoPlayTrackIndex);
                    Audio599072.this.autoPlayTrackIndex = -1;
                    Audio599072.this.autoPlayPending = false;
                } else if (Audio599072.this.autoPlayPending) {
                    Audio599072.this.playTrack(0);
                    Audio599072.this.autoPlayPending = false;
                }
            }
        }

        // Only the flag is reset; audioService keeps its last reference until onDestroy clears it.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio599072.this.serviceBound = false;
        }
    };
    /**
     * Receives the bound cache service, points it at the shared cache file and folds the older
     * per-screen cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio599072.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio599072.this.cacheBound = true;
            // The current file must be set before mergeAndDelete so the merged entries land in the
            // shared file.
            Audio599072.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio599072.this.cacheService.mergeAndDelete("Audio599072_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio599072.this.cacheBound = false;
            Audio599072.this.pendingPlaylistTask = null;
        }
    };
    /**
     * Runnable driven by BlinkTimer that flashes the current-time text.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio599072.this.currentTimeView != null) {
                // Each run flips between VISIBLE (0) and INVISIBLE (4), so two runs make one
                // blink; nothing happens before the time view has been found.
                Audio599072.this.currentTimeView.setVisibility(Audio599072.this.blinkVisible ? 0 : 4);
                Audio599072.this.blinkVisible = !Audio599072.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text from the service position, then reposts itself every
     * 1000 ms while the service is playing, so the updates stop by themselves once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (Audio599072.this.audioService != null && Audio599072.this.seekBar != null) {
                position = Audio599072.this.audioService.getCurrentPosition();
                // A position of -1 from the service shows as "0:00" rather than a formatted time.
                if (position != -1) {
                    Audio599072.this.seekBar.setProgress(position);
                    if (Audio599072.this.currentTimeView == null) {
                        Audio599072.this.currentTimeView = (TextView) Audio599072.this.findViewById(R.id.time_current);
                    }
                    if (Audio599072.this.currentTimeView != null) {
                        Audio599072.this.currentTimeView.setText(TimeFormatter.format(position));
                    }
                } else {
                    Audio599072.this.seekBar.setProgress(position);
                    if (Audio599072.this.currentTimeView == null) {
                        Audio599072.this.currentTimeView = (TextView) Audio599072.this.findViewById(R.id.time_current);
                    }
                    if (Audio599072.this.currentTimeView != null) {
                        Audio599072.this.currentTimeView.setText("0:00");
                    }
                }
                if (Audio599072.this.audioService.isPlaying()) {
                    Audio599072.this.seekBar.postDelayed(Audio599072.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With title "Intro", artist "A", no album and year "2001"
     * the title becomes "Intro (A, 2001)"; album "B" and year "2001" alone give "Intro (B, 2001)";
     * the year alone gives "Intro (2001)". A remote item gets its uri appended after a space, an
     * item without a title falls back to its uri, and the result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                // Parentheses are added only when at least one detail is present, so a bare title
                // stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + audioItem.artist;
                        if (hasAlbum) {
                            details = details + ", " + audioItem.album;
                        }
                        if (hasYear) {
                            details = details + ", " + audioItem.year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + audioItem.year;
                        }
                    } else {
                        details = details + audioItem.album;
                        if (hasYear) {
                            details = details + ", " + audioItem.year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item the space is added only when a title exists, so an item with
                // no title still gives just the uri.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Sets a sound after the storage permission is granted. Types 1, 2 and 3 map to the ringtone
     * types 1, 2 and 4 used by setAsRingtone. The type doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back.
     */
    private void startSetSound(int type, int position) {
        // The request is stored first, because the permission paths finish later in callbacks that
        // read these fields.
        this.pendingPermissionType = type;
        this.pendingPermissionPosition = position;
        // A result other than PERMISSION_GRANTED (0) starts the permission flow instead of setting
        // the sound now.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system advises a rationale, an explanation dialog comes first and only its
            // OK button goes on to the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The same listener serves both buttons: BUTTON_NEGATIVE (-2) or any other
                        // value clears the pending request, while BUTTON_POSITIVE (-1) falls
                        // through to the request below.
                        switch (which) {
                            default: {
                                Audio599072.this.pendingPermissionType = -1;
                                Audio599072.this.pendingPermissionPosition = -1;
                                return;
                            }
                            case -2: {
                                Audio599072.this.pendingPermissionType = -1;
                                Audio599072.this.pendingPermissionPosition = -1;
                                return;
                            }
                            case -1:
                        }
                        // The pending type is used as the request code, matching the direct
                        // request in the else branch.
                        ActivityCompat.requestPermissions(Audio599072.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio599072.this.pendingPermissionType);
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio599072.this.pendingPermissionType = -1;
                        Audio599072.this.pendingPermissionPosition = -1;
                    }
                });
            } else {
                // The pending fields stay set here; onRequestPermissionsResult reads the position
                // and clears them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
            return;
        }
        // Permission is already held, so the sound is set at once: type 3 becomes alarm type 4, 2
        // notification, and 1 ringtone.
        switch (type) {
            default: {
                break;
            }
            case 3: {
                this.setAsRingtone(position, 4);
                break;
            }
            case 2: {
                this.setAsRingtone(position, 2);
                break;
            }
            case 1: {
                this.setAsRingtone(position, 1);
            }
        }
        // Cleared only on this synchronous path; the asynchronous paths clear the fields in their
        // own callbacks.
        this.pendingPermissionType = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * Asks the playlist manager to LOAD the saved playlist file, passing the maximum age the saved
     * copy may have; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void expandPlaylistAfter(long maxAgeMillis) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio599072.PlaylistManager.action.LOAD", null, this, Audio599072_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio599072_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called when a track-info lookup ends. It clears the task fields at once, so a state save in
     * between does not restart the lookup, then posts the dialog work to the main-thread handler.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Closes the "getting track info" progress dialog before the info dialog
                    // opens.
                    Audio599072.this.removeDialog(3);
                    // Stream details are shown only for a real result; a null result or the shared
                    // empty result yields just the item title.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line, for
                        // example "Radio" then two line separators then "Song".
                        Audio599072.this.trackInfoTitle = downloadResult.getSongTitle().length() > 0 ? audioItem.title + separator + separator + downloadResult.getSongTitle() : audioItem.title;
                        Audio599072.this.trackInfoShoutcast = Audio599072.this.getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + Audio599072.this.getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + separator
                                + Audio599072.this.getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + separator
                                + Audio599072.this.getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + separator
                                + Audio599072.this.getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    } else {
                        Audio599072.this.trackInfoTitle = audioItem.title;
                        Audio599072.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are reset to empty, so onPrepareDialog hides those
                    // sections for this result.
                    Audio599072.this.trackInfoArtist = "";
                    Audio599072.this.trackInfoAlbum = "";
                    Audio599072.this.trackInfoYear = "";
                    Audio599072.this.trackInfoDescription = audioItem.description;
                    Audio599072.this.trackInfoScrollY = 0;
                    Audio599072.this.showingTrackInfo = true;
                    Audio599072.this.showDialog(2);
                    Audio599072.this.isDifferentFromLastError(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist when present, stores it in preferences
     * for loadRepeatMode, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // This preferences file and the "REPEAT_MODE" key must match loadRepeatMode, which reads
        // the value back on later launches.
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so they change the mode silently; the repeat indicator button
        // passes a message.
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            // One Toast is reused, so quick repeated taps replace its text instead of queueing
            // several toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The same click listener is attached to OK and Cancel; it tells them apart by the button
     * value it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * False for a null uri or one equal to lastBadHtml; only a uri that differs lets a live-stream
     * lookup run.
     */
    private boolean isDifferentFromLastError(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Asks the user to open the system write-settings screen for this package. The request is kept
     * in the pending fields, and onActivityResult with request code 50 resumes it through
     * startSetSound.
     */
    private void requestWriteSettings(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionPosition = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Audio599072.this.pendingPermissionType = -1;
                        Audio599072.this.pendingPermissionPosition = -1;
                        return;
                    }
                    case -2: {
                        Audio599072.this.pendingPermissionType = -1;
                        Audio599072.this.pendingPermissionPosition = -1;
                        return;
                    }
                    case -1: {
                        // MANAGE_WRITE_SETTINGS with a package: uri opens the permission page for
                        // this app only.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        Audio599072.this.startActivityForResult(intent, 50);
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio599072.this.pendingPermissionType = -1;
                Audio599072.this.pendingPermissionPosition = -1;
            }
        });
    }

    /**
     * Stores the text before showing it, so onSaveInstanceState can keep it even while the view is
     * missing; the view lookup is cached and dropped in onStop and playTrack.
     */
    private void showTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    // Keeps the service's playlist in line with a freshly loaded one, carrying over the current track.
    private void syncPlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and a new playlist exist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service plays something other than this screen's playlist and the new
                // playlist is not the same one either, the service is left alone. When it still
                // matches this screen's playlist, the index search below is skipped.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item there is the item
                    // actually playing; otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // The uri lookup catches an item that was rebuilt during
                                // expansion, so its object no longer matches but its address does.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is taken from the service so its playback state survives the
                // swap.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached when the service has no playlist or plays this one, so the new list replaces
            // it with player type 1.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * True only when a cache service is bound, the name is non-empty and the file the cache
     * service maps it to exists on disk.
     */
    private boolean isCacheFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getLocalPath(path)).exists();
    }

    /**
     * Starts playback of a row. The playlist index is set first, so the service sees the right
     * current track when it gets the playlist.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            // The index changes even when the checks below fail and nothing plays.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        // Playback needs both an adapter item at the index and a bound service; otherwise the call
        // only moves the playlist index.
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached view forces showTrackTitle to look it up again.
            this.trackTitleView = null;
            // If the connection was lost, the same play intent is used to bind again, and
            // serviceStartRequested stops onStart from binding a second time.
            if (!this.serviceBound) {
                this.serviceStartRequested = true;
                this.bindService(intent, this.soundboardConnection, 1);
            }
        }
    }

    /**
     * Hands a track to SetRingtoneService after several checks: external storage is mounted, a
     * playlist exists, the index is valid, the track is not a live stream, and for ringtone type 1
     * the device has phone service. A failed check shows a long toast and stops.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!Audio599072.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem audioItem;
            if (this.playlist.isValidIndex(position)) {
                audioItem = this.playlist.getItem(position);
            } else {
                audioItem = null;
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs a phone; notification and alarm sounds pass this
                // check on devices without one.
                if (!this.hasPhoneService() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps ringtone types 4, 2 and 1 to their names. Any other value throws
     * IllegalArgumentException, so callers must convert the menu types first, as startSetSound
     * turns 3 into 4.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
            case 4: {
                nameResId = R.string.alarm_sound;
                break;
            }
            case 2: {
                nameResId = R.string.notification_sound;
                break;
            }
            case 1: {
                nameResId = R.string.ringtone;
            }
        }
        return this.getString(nameResId);
    }

    /**
     * Returns "soundboard_event" ("Soundboard" lowercased plus "_event").
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio599072_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it.
     * The empty descriptor built here carries the id, source, modes and class name and is
     * published through the manager's static current playlist before the service starts. The
     * result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio599072.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio599072_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio599072/playlist_91";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        // The descriptor must be published before startService, since the manager picks it up from
        // this static slot.
        Audio599072_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599072_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599072_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599072_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599072_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio599072_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh spinner stays on until the receiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        this.showRefreshAction();
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll position, then resolves any
     * pending auto-play once both playlist and service exist.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio599072));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // The scroll position is restored after the adapter has its data, so the target row
        // exists.
        this.restoreScrollPosition();
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // Auto-play starts only when the service is stopped, or paused on a different playlist; a
        // paused track of this same playlist is not restarted on return. The explicit index is
        // cleared even when nothing is played.
        if (this.autoPlayTrackIndex >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(this.autoPlayTrackIndex);
            }
            this.autoPlayTrackIndex = -1;
        } else {
            if (!this.autoPlayPending) return;
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(0);
            }
        }
        this.autoPlayPending = false;
    }

    /**
     * The stored preference comes first. The playlist and then the service are consulted only when
     * loadRepeatMode gives null, which happens only if preferences cannot be opened.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the mode saved by setRepeatMode, defaulting to OFF; RepeatMode.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Scrolls to the row saved under "listIndex" in this activity's private preferences, or row 0
     * when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, so restoreScrollPosition can come back to it after a
     * refresh or relaunch.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while the list is empty, and it is
            // stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service plays this screen's playlist; prev, next and the service receiver use
     * it to decide whether the service or the local list should react.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 apps can write system settings without asking, so the result is true; from 23
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True unless a TelephonyManager reports PHONE_TYPE_NONE (0); a missing manager counts as
     * having a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Compares against Environment.MEDIA_MOUNTED ("mounted"); a read-only mount does not count.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress; without the item, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startLater;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        this.startProgressWhenReady = startLater;
    }

    /**
     * Collapses the progress view and drops any deferred request, so a later menu rebuild does not
     * start the spinner again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager to
     * save it to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio599072.PlaylistManager.action.SAVE", null, this, Audio599072_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio599072_playlist.json");
        Audio599072_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A row tap plays that row and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio599072.getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio599072");
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share) and
     * its item id carries the row position, which onContextItemSelected reads back. An invalid
     * position gives a menu with no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the check in setAsRingtone.
            if (this.showRingtoneOption && this.hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared ParentChecker about reachability with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the
     * permission is now held, the stored request continues through startSetSound, which may still
     * ask for storage permission; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both fields must still be set, since a cancel in the earlier dialog resets them
                // to -1.
                if (this.pendingPermissionType != -1 && this.pendingPermissionPosition != -1) {
                    this.startSetSound(this.pendingPermissionType, this.pendingPermissionPosition);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons by id; views with other ids do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                // Play gives the service this playlist again first, so it plays this screen's
                // tracks even if another list was loaded in between.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 1;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Without a playlist the play intent asks for track 0.
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                this.startService(intent);
                Audio599072.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio599072");
            }
            return;
        }
        if (viewId == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        if (viewId == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        // When the service plays this playlist, prev and next go to the service; otherwise only
        // the local current index moves and the list is redrawn to show it, without starting
        // playback.
        if (viewId == R.id.prev) {
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (viewId == R.id.next) {
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (viewId == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.getString(R.string.audio_shuffle_is_off);
            return;
        }
        // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
        // toast at each step.
        if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                default: {
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                }
            }
        }
    }

    /**
     * Item id -1 goes straight to super. Groups 1 to 4 and 6 come from onCreateItemContextMenu;
     * any other group falls into the inner switch for the play, cache and download actions 11 to
     * 19, and anything else goes to super. Every group handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                default: {
                    switch (groupId) {
                        default: {
                            return super.onContextItemSelected(menuItem);
                        }
                        // Group 11 downloads the track and plays it when the download finishes. It
                        // builds a PLAY intent for AudioService carrying the index, playlist id,
                        // manager prefix, title and a pending LOAD intent, so the service can
                        // reload the playlist if it has to.
                        case 11: {
                            if (this.playlist == null) break;
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                            // A fresh request code makes this PendingIntent distinct;
                            // PendingIntents with the same code and an equal intent would be
                            // shared.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio599072_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                            }
                            // The nested LOAD intent is also wrapped in a PendingIntent with its
                            // own fresh id and placed in the play intent.
                            Intent loadIntent = Audio599072_PlaylistManager.createLoadIntent(this, "Audio599072_playlist.json");
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            // With no PendingIntent the download is not started, since the cache
                            // service would have nothing to fire on completion.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD intent with AUTOPLAY set and the play intent
                            // attached.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            Audio599072.getEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio599072");
                            break;
                        }
                        case 19: {
                            if (this.playlist == null) break;
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem == null) break;
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                            break;
                        }
                        // Group 18 restarts a track from the beginning: its cached progress is set
                        // to 0, and if it is the current track of the playing playlist the service
                        // also seeks to 0. Rows are redrawn only when something changed.
                        case 18: {
                            if (this.audioService == null || this.playlist == null) break;
                            boolean changed = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 1;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setCacheProgress(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setCacheProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        }
                        // Stop (17) and pause (16) act only on the current track of the playlist
                        // the service is playing; a menu on any other row does nothing.
                        case 17: {
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 1;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            }
                            break;
                        }
                        case 16: {
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 1;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            }
                            break;
                        }
                        // Group 12 downloads without playing: the service is called directly when
                        // bound, otherwise an intent is sent with AUTOPLAY false. Live streams and
                        // items that cannot be cached are skipped.
                        case 12: {
                            if (this.playlist == null) break;
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                            break;
                        }
                        case 13: {
                            // Cancelling needs a bound cache service; there is no intent fallback
                            // for this action.
                            if (this.playlist == null || this.cacheService == null) break;
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem == null) break;
                            this.cacheService.cancelDownload(audioItem.uri);
                            break;
                        }
                        // Groups 14 and 15 both play the row, like a tap.
                        case 14:
                        case 15: {
                            this.playTrack(itemId);
                            Audio599072.getEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio599072");
                        }
                    }
                    break;
                }
                // Share sends a plain-text SEND intent built from the row's details; the toasts
                // cover a missing playlist or item, and then no intent is started.
                case 4: {
                    if (!this.showShareOption) break;
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.buildNowPlayingText(audioItem);
                            // An empty text falls back to the listening_to string filled with the
                            // theme name.
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeIndex)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent == null) break;
                    this.startActivity(intent);
                    break;
                }
                // Alarm (3), notification (2) and ringtone (1) first make sure the app may write
                // system settings, then go through startSetSound, which handles the storage
                // permission.
                case 3: {
                    if (!this.showAlarmOption) break;
                    if (this.canWriteSettings()) {
                        this.startSetSound(3, itemId);
                        break;
                    }
                    this.requestWriteSettings(3, itemId);
                    break;
                }
                case 2: {
                    if (!this.showNotificationOption) break;
                    if (this.canWriteSettings()) {
                        this.startSetSound(2, itemId);
                        break;
                    }
                    this.requestWriteSettings(2, itemId);
                    break;
                }
                case 1: {
                    if (!this.showRingtoneOption) break;
                    if (this.canWriteSettings()) {
                        this.startSetSound(1, itemId);
                        break;
                    }
                    this.requestWriteSettings(1, itemId);
                    break;
                }
                // Track info stores the item and opens the progress dialog; onPrepareDialog for id
                // 3 starts the lookup from that item.
                case 6: {
                    if (this.playlist == null) break;
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem == null) break;
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the list, restores saved state, then obtains the playlist: if the playlist manager
     * is busy, its broadcast delivers the playlist later; an expandable playlist is loaded from
     * the saved file; otherwise it is built straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The broadcast manager must exist before onStart, which registers the receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio599072_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Read once; an index already set is kept.
        if (this.themeIndex == -1) {
            this.themeIndex = ThemeHelper.getThemeColor(this);
        }
        boolean trackInfoPending;
        // Bundle keys must match those written in onSaveInstanceState.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            // A saved pending item means the dialog was waiting on a lookup, so it counts as track
            // info pending for the load age below.
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.showTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // An explicit auto-play track can come with any launch intent, not only a fresh one.
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play of track 0 is wanted only on a fresh start: a restored bundle or a
        // notification launch leaves the current playback alone.
        this.autoPlayPending = bundle == null && !fromNotification;
        // While the manager is loading or expanding, its broadcast will deliver the playlist, so
        // no new load is started here.
        if (!Audio599072_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio599072_track_types, R.array.Audio599072_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age 0 when a track-info dialog is showing or pending, otherwise 86400000 ms,
                // which is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = this.showingTrackInfo || trackInfoPending ? 0L : 86400000L;
                this.expandPlaylistAfter(maxAgeMillis);
            } else {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays with the same id the manager uses, so isSamePlaylist matches across both
                // paths.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio599072/playlist_91";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Audio599072_track_files, R.array.Audio599072_track_titles, R.array.Audio599072_track_descriptions, R.array.Audio599072_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.setupAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here; a restored bundle already
            // holds it.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio599072_track_types, R.array.Audio599072_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio599072_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The starting rotation is kept for the rotation check in onPause.
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.initialRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields; dialog 3 falls out of the switch into
     * the progress dialog shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the dialog either way clears the flag, so it is not reopened
                        // after recreation.
                        Audio599072.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio599072.this.showingTrackInfo = false;
                    }
                }).create();
            }
            // Empty on purpose: id 3 continues to the progress dialog below.
            case 3: {
            }
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                // Cancelling the progress dialog cancels a running lookup and drops the dialog, so
                // the next request builds a fresh one; with no task it only closes.
                if (Audio599072.this.trackInfoTask != null) {
                    Audio599072.this.trackInfoTask.cancel(true);
                    Audio599072.this.trackInfoTask = null;
                    Audio599072.this.pendingTrackInfoItem = null;
                    Audio599072.this.removeDialog(3);
                }
            }
        });
        return progressDialog;
    }

    /**
     * Share is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) or removed. Refresh is kept only
     * when the playlist can be expanded, and a spinner requested earlier is started now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.showShareMenuItem) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Dropping refreshMenuItem when the item is removed keeps showRefreshAction from touching
        // a stale item.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the activity really ends, but not when it is destroyed for a
     * configuration change, and cancels any running lookup.
     */
    @Override
    public void onDestroy() {
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for items handled here, otherwise defers to super; the repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the refresh, so setupAdapter can return to
                // the same row once the expanded playlist arrives.
                this.saveScrollPosition();
                this.expandPlaylist();
                Audio599072.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio599072");
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                // While the service is active, the service's now-playing text is used unless it
                // equals the no_track string, and a remote item's uri is appended; otherwise the
                // local playlist's current item is described.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // With nothing to describe, the share text names the theme instead.
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Stops playback when the screen is left without a rotation; the comment inside explains the
     * rotation test.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
            if (defaultDisplay != null) {
                int rotation = defaultDisplay.getRotation();
                // Unchanged rotation means the activity is really leaving, not being recreated.
                if (this.initialRotation == rotation) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        // The scroll position is saved on every pause, so any later return starts at the same row.
        this.saveScrollPosition();
        // onRetainCustomNonConfigurationInstance runs after onPause during recreation, so the flag
        // it sets still reaches onDestroy; clearing it here drops a value left from an earlier
        // change.
        this.configChanging = false;
    }

    /**
     * Dialog 2 fills its sections from the trackInfo fields. Dialog 3 starts the lookup for
     * pendingTrackInfoItem, and since this runs on every showDialog(3), each request starts a new
     * lookup.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // For each section the heading, divider line and text are shown together, or all
                // set to GONE (8) when the value is null or empty, so no empty heading remains.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted because the text has just changed and the view is
                        // not laid out yet; scrolling now could be clamped to the old height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio599072.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
            return;
        }
        if (id == 3) {
            // With no item the progress dialog cannot work; its dismissal and the error toast are
            // posted so they run after the dialog has been prepared.
            AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            dialog.dismiss();
                            Audio599072.this.removeDialog(3);
                            Toast.makeText(Audio599072.this, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            // Live streams use StreamInfoTask, except when the uri equals lastBadHtml, in which
            // case the empty result is shown at once.
            if (audioItem.type.isLiveStream()) {
                if (this.isDifferentFromLastError(audioItem.uri)) {
                    this.pendingTrackInfoItem = audioItem;
                    Audio599072AudioDownloadListener audioDownloadListener = new Audio599072AudioDownloadListener(this, audioItem);
                    StreamInfoTask streamInfoTask = new StreamInfoTask(audioDownloadListener);
                    this.trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                    return;
                }
                this.showTrackInfo(audioItem, DownloadResult.empty());
                return;
            }
            this.pendingTrackInfoItem = audioItem;
            TrackInfoListener trackInfoListener = new TrackInfoListener(this, audioItem);
            // Asset tracks are read from the app's assets under the playlist folder: folder
            // "sounds" and uri "a.mp3" open "sounds/a.mp3", and an empty or null folder uses the
            // uri alone.
            if (audioItem.isAsset()) {
                AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoListener);
                this.trackInfoTask = assetTrackInfoTask;
                try {
                    String uri = audioItem.uri;
                    String folder = this.playlist.folder;
                    String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetTrackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    // On an open failure the lookup state is cleared and ResetAndShowDialogTask is
                    // posted with the item.
                    this.trackInfoTask = null;
                    this.pendingTrackInfoItem = null;
                    if (this.handler != null) {
                        this.handler.post(new ResetAndShowDialogTask(this, audioItem));
                    }
                    return;
                }
            }
            // Any other track is read from its uri by StreamTrackInfoTask.
            StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(trackInfoListener);
            this.trackInfoTask = streamTrackInfoTask;
            streamTrackInfoTask.execute(new String[]{audioItem.uri});
        }
    }

    /**
     * Checks the repeat submenu item matching the current mode, defaulting to the OFF item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from startSetSound and map to ringtone types 1, 2 and 4. An empty
     * grant array, which happens when the request is interrupted, and a denial both leave the
     * sound unset. The pending fields are cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // 0 is PackageManager.PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionPosition, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * On return from the background an expandable playlist is refreshed from the status the
     * manager left: EXPANDED expands again, while SAVED reloads the saved file if it is older than
     * one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio599072_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.expandPlaylistAfter(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called only when the activity is torn down to be rebuilt, so the flag marks a configuration
     * change for onDestroy and onUserLeaveHint.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keeps the track-info state, the status text and the refresh flags across recreation;
     * onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written only when a lookup is running, so an absent key means none is pending.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise no value is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service and registers the service, ringtone and playlist-manager receivers,
     * each once; onStop undoes all of this.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both flags must be false, so a bind already in flight from playTrack or an earlier
        // onStart is not repeated; flag 1 is BIND_AUTO_CREATE.
        if (!this.serviceBound && !this.serviceStartRequested) {
            this.serviceStartRequested = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.soundboardConnection, 1);
        }
        // The null checks keep a receiver from being registered twice; onStop sets each field back
        // to null after unregistering.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio599072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio599072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio599072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio599072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio599072.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * sync, unbinds the service and unregisters all three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio599072_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both flags are reset, so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.soundboardConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up afresh after a restart, and the spinner
        // is hidden together with any deferred request.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A primary color of -1 is ignored and the previous toolbar color kept.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
        }
    }

    /**
     * Leaving through Home or a similar user action stops playback, except during a configuration
     * change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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

    /**
     * Applies playlists the manager finished loading or expanding, starts an expansion when no
     * saved copy could be loaded, and hides the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service is kept in step only if it has no playlist or already plays this
            // screen's playlist; the test is made before this.playlist is replaced, since it
            // compares against the old one.
            boolean keepServiceInSync = false;
            if ("com.dranenix.voicesofmlbb.Audio599072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio599072.this.audioService != null
                        && (Audio599072.this.audioService.getPlaylist() == null || Audio599072.this.audioService.getPlaylist().isSamePlaylist(Audio599072.this.playlist))) {
                    keepServiceInSync = true;
                }
                Playlist.RepeatMode repeatMode = Audio599072.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio599072.this.getShuffleMode();
                // The loaded playlist takes the repeat and shuffle modes read just before, so the
                // user's choice is not lost in the replacement.
                Playlist loadedPlaylist = Audio599072_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio599072.this.playlist = loadedPlaylist;
                    Audio599072.this.playlist.repeatMode = repeatMode;
                    Audio599072.this.playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter is rebuilt, so the rows and
                    // auto-play see the current index carried over from the service.
                    Audio599072.this.syncPlaylist(Audio599072.this.playlist);
                    Audio599072.this.setupAdapter();
                    // A loaded playlist is saved again at once.
                    Audio599072.this.savePlaylist();
                    if (keepServiceInSync) {
                        Audio599072.this.audioService.setPlaylist(Audio599072.this.playlist);
                        Audio599072.this.audioService.playerType = 1;
                    }
                }
                return;
            }
            // With no usable saved copy, the playlist is rebuilt from the resource arrays.
            if ("com.dranenix.voicesofmlbb.Audio599072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio599072.this.expandPlaylist();
                return;
            }
            // Same steps as a load, but without an immediate save, and it ends the refresh
            // spinner.
            if ("com.dranenix.voicesofmlbb.Audio599072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio599072.this.audioService != null
                        && (Audio599072.this.audioService.getPlaylist() == null || Audio599072.this.audioService.getPlaylist().isSamePlaylist(Audio599072.this.playlist))) {
                    keepServiceInSync = true;
                }
                Playlist.RepeatMode repeatMode = Audio599072.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio599072.this.getShuffleMode();
                Playlist expandedPlaylist = Audio599072_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio599072.this.playlist = expandedPlaylist;
                    Audio599072.this.playlist.repeatMode = repeatMode;
                    Audio599072.this.playlist.shuffleMode = shuffleMode;
                    Audio599072.this.syncPlaylist(Audio599072.this.playlist);
                    Audio599072.this.setupAdapter();
                    if (keepServiceInSync) {
                        Audio599072.this.audioService.setPlaylist(Audio599072.this.playlist);
                        Audio599072.this.audioService.playerType = 1;
                    }
                }
                Audio599072.this.hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs no action here; only ERROR is examined.
            if (!"com.dranenix.voicesofmlbb.Audio599072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dranenix.voicesofmlbb.Audio599072.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status name
                    // that is not a constant; ERROR_EXPANDING ends the refresh spinner and other
                    // statuses change nothing.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio599072.this.hideRefreshAction();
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
     * Reacts to the audio service's local broadcasts, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this list is not redrawn for
            // tracks it does not show.
            if (!Audio599072.this.isPlaylistPlaying()) {
                return;
            }
            // A state change redraws every row, so the playing, paused and stopped markers follow
            // the service.
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio599072.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar's maximum is refreshed from the service duration before the position is
            // applied, so a new track's length takes effect.
            if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (Audio599072.this.seekBar != null) {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        Audio599072.this.seekBar.setMax(audioService.getDuration());
                    }
                    Audio599072.this.seekBar.setProgress(position);
                    if (Audio599072.this.currentTimeView == null) {
                        Audio599072.this.currentTimeView = (TextView) Audio599072.this.findViewById(R.id.time_current);
                    }
                    if (Audio599072.this.currentTimeView != null) {
                        Audio599072.this.currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
                return;
            }
            if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            // TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED cause no update; an ERROR puts its
            // message in the track title view.
            if (!"com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio599072.this.showTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio599072 audio;

        /**
         * Runs off the main thread and returns whether any cache entry changed. For each cached
         * item, a downloaded flag is checked against the file on disk and the caching setting, and
         * stale PLAYING or STREAMING states are set to STOPPED. The current item gets PLAYING,
         * STREAMING or PAUSED from the service. Without a bound audio service only the downloaded
         * flags are reconciled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = audio.playlist;
            boolean changed = false;
            if (playlist != null && audio.cacheService != null) {
                // Disabling the cache makes every downloaded flag invalid, even when the file is
                // still on disk.
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    // When the service plays another playlist, the current item is the empty item,
                    // so no row here counts as current.
                    boolean playingThisPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so onStop can end a long pass
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = audio.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            // Items the cache service does not know are skipped in these checks.
                            if (audio.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = audio.cacheService.getCacheItem(uri);
                                // A downloaded flag whose file is missing, or any flag while
                                // caching is off, is cleared. A DOWNLOADED state without the flag
                                // is made consistent: the flag is set when the file exists,
                                // otherwise the state goes back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && audio.isCacheFileAvailable(cacheItem.fileName))) {
                                        audio.cacheService.markDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && audio.isCacheFileAvailable(cacheItem.fileName)) {
                                        audio.cacheService.markDownloaded(uri, true);
                                    } else {
                                        audio.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded automatically only when
                                // auto-download is on, and live streams or items that cannot be
                                // cached are never started.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        audio.cacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    audio.cacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        service = audio.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = audio.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = audio.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setCacheStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = audio.playlist.size();
                    changed = false;
                    // With no audio service there is no current item, so only the downloaded flags
                    // are reconciled, with the same rules as above.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = audio.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audio.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = audio.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && audio.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audio.cacheService.markDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && audio.isCacheFileAvailable(cacheItem.fileName)) {
                                        audio.cacheService.markDownloaded(uri, true);
                                    } else {
                                        audio.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.cacheService;
            }
            // The result is boxed into a Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoViews() {
        this.removeDialog(2);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }
}
