/*
 * Shows a soundboard playlist as a scrolling list and drives playback through a bound audio
 * service, with long-press actions for ringtone, notification and alarm sounds, sharing, caching
 * and track info. onCreate either builds the playlist from resource arrays or asks a playlist
 * manager service to load a saved copy. The results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps in the new playlist, hands it to the player and refreshes
 * the adapter. onStart binds the player and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters them. Sound-setting requests pass a write-settings check and
 * then a storage permission check, carrying their type and row index in two pending fields until a
 * result callback arrives. Track info is fetched by a background task behind a progress dialog,
 * and its text is kept in fields so the info dialog survives recreation.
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
 * The activity is its own click, row-click and row context-menu listener, so refreshList passes
 * this three times to the PlaylistAdapter constructor and all list events return to methods of
 * this class.
 */
public class Audio269624 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Its adapter is the PlaylistAdapter created in refreshList, and several methods cast
     * getAdapter() to that type or call notifyDataSetChanged on it to redraw play and cache
     * states.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * onRetainCustomNonConfigurationInstance sets this and onPause clears it. While it is true,
     * onDestroy and onUserLeaveHint leave playback running, so recreating the screen for a
     * configuration change does not stop the sound.
     */
    private boolean retainingInstance;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean showShareAction = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The playlist shared by the list adapter, the player and the cache pass. PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED broadcasts replace it, and the service connection replaces it with the
     * player's own matching instance.
     */
    private Playlist playlist;
    /**
     * True when the track arrays need the playlist manager service to expand them. It decides
     * between a playlist that is loaded, expanded and saved through that service and one built
     * directly in onCreate, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * onCreate resets this to false. When set, the service connection or refreshList plays track 0
     * once and then clears it.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Holds 1, 2 or 3 (ringtone, notification, alarm) while a sound-setting request waits for a
     * permission answer. -1 means no request is pending, and pendingItemIndex uses the same
     * convention for the row index.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    private PlaylistHolder pendingPlaylistTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * Reloaded from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static ParentChecker themeChecker = new ParentChecker();
    /**
     * One Toast is reused by setRepeatMode, so repeated taps replace the message on screen instead
     * of queuing a new toast each time.
     */
    private Toast toast = null;
    private static boolean loggingEnabled = true;
    private int unsetPosition = -536870913;
    private int unsetDuration = -536870913;

    /**
     * serviceBound is set by the connection callback, and serviceBindRequested is set as soon as
     * bindService is called. Together they stop onStart from binding twice while a bind is still
     * pending, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private TextView currentTimeView;
    /**
     * These flags gate both the context menu entries and the matching actions in
     * onContextItemSelected. Because shareAllowed is false, the share row action is neither
     * offered nor carried out.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * True while the track info dialog is meant to be visible. It is saved and restored with the
     * instance state and cleared by the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Last text shown in the track title view. setTrackTitle stores it, onSaveInstanceState saves
     * it, and onCreate puts it back on screen.
     */
    private String statusText;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, where -1 means none. The service
     * connection or refreshList consumes it once and then sets it back to -1.
     */
    private int autoPlayTrackIndex = -1;
    private AudioCacheService cacheService;
    /**
     * Records that a refresh animation was requested while the refresh menu item did not exist
     * yet, so onCreateOptionsMenu can start it later. It is saved across recreation.
     */
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * The bound AudioService, taken from the binder in playerConnection. It stays null until the
     * first connection and is set back to null in onDestroy.
     */
    private AudioService player;
    private TextView trackTitleView;
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    /**
     * Created with the activity, so the Runnables posted to it run on the activity's thread.
     * showTrackInfo and onPrepareDialog post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. onPause compares it with the current rotation to
     * decide whether playback should stop.
     */
    private int startRotation = -1;
    /**
     * Last toolbar background colour reported by onToolbarSwatchReady. A reported -1 leaves it
     * unchanged.
     */
    private int toolbarSwatch;

    /**
     * Theme colour index, read in onCreate when still -1. The share actions use it to get a theme
     * name when a track label is empty.
     */
    int themeIndex = -1;

    /**
     * Builds the text for sharing a track. With a title, any album, artist and year values are
     * added in parentheses, joined by commas in that order: title "Hi" with artist "Ann" gives "Hi
     * (Ann)", and adding album "B" gives "Hi (B, Ann)". A remote item then gets a space and its
     * uri. Without a title the uri alone is used. The result is always passed through the
     * listening_to format, so a null item gives that format applied to an empty string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String s = "";
        if (audioItem != null){
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of album, artist or year has
                // text, so a bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear){
                    s = title + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist){
                            s += ", " + artist;
                        }
                        if (hasYear){
                            s += ", " + year;
                        }
                    }
                    else if (hasArtist){
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                else {
                    s = title;
                }
                // Remote items also carry their address, so whoever receives the share gets
                // something they can open.
                if (audioItem.isRemote()){
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            }
            else {
                // An untitled item falls back to its uri. If the uri is null or empty too, s stays
                // empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0){
                    s = audioItem.uri;
                }
            }
        }
        s = getString(R.string.listening_to, s);
        return s;
    }

    // Used to hide the time display while it is blinking
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        // Each tick flips the current time view between visible and invisible, so alternate ticks
        // hide and show it. Nothing happens until setTrackTime has looked the view up.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Used to update the seek bar and display the seek time in real time
    private Runnable progressUpdater = new Runnable() {
        // Moves the seek bar and the time text to the player's position, then posts itself again
        // one second later while the player is playing, so the loop stops by itself once playback
        // halts. A position of -1 shows "0:00". Without a player or a seek bar it does nothing and
        // does not repost.
        public void run() {
            if (player != null) {
                if (seekBar != null) {
                    int position = player.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTrackTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTrackTime("0:00");
                    }
                    if (player.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /// Called when the repeat mode changes using the menu item
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the new mode to the player and the playlist, then stores its enum name under
        // REPEAT_MODE in the preferences file that getSavedRepeatMode reads, so the choice
        // outlives the activity. A null or empty message skips the toast: options-menu choices
        // pass null, and the repeat button passes text.
        if (player != null) {
            player.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the stored mode is already in place for the
                // getRepeatMode call that onPrepareOptionsMenu makes next.
                editor.commit();
            }
        }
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
     * OK and Cancel share one listener, which tells them apart by its which argument. Leaving the
     * dialog with back or a touch outside goes to cancelListener instead, so callers must reset
     * their state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Saved and restored with the instance state under the key LastBad7Html. isNewErrorHtml
     * compares live stream URLs against it. The field is volatile, so a write from one thread is
     * seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Returns true only for a non-null string that differs from lastBadHtml, and false for null.
     * In onPrepareDialog this decides whether a live stream gets a network info lookup or goes
     * straight to empty metadata.
     */
    private boolean isNewErrorHtml(String html) {
        boolean result = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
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

    /**
     * Stores the request and asks the user to confirm before opening the system screen where this
     * app can be given the write-settings permission. OK launches that screen with request code
     * 50. Cancel or dismissing the dialog resets both pending fields to -1, so a stale request
     * cannot be replayed later.
     */
    private void requestWriteSettingsAccess(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        // The result is handled in onActivityResult()
         showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen at this app's own entry rather
                        // than a list of all apps.
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
         }
        );
    }

    /**
     * Second gate of the sound-setting flow, after write settings, checking the storage write
     * permission. If the permission is missing it asks for it, through a rationale dialog when the
     * system says one should be shown, using request type 1, 2 or 3 as the permission request
     * code. When the permission is already held it maps the type to a RingtoneManager type and
     * clears the pending fields. A type outside 1 to 3 only clears them.
     */
    private void setAsSoundWithPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType still holds the requestType stored on entry,
                                // so the answer comes back to onRequestPermissionsResult under the
                                // same code 1 to 3.
                                ActivityCompat.requestPermissions(Audio269624.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
            // Returning here leaves the pending fields set, because onRequestPermissionsResult
            // reads pendingItemIndex when the answer arrives.
            return;
        }
        // Permission is already available
        switch (requestType) {
            case 1:
                setAsSoundForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSoundForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSoundForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Sends a LOAD action to the playlist manager service for the saved playlist file, passing
     * maxAgeMillis as its maximum age. The outcome comes back as a broadcast: PLAYLIST_LOADED
     * installs the playlist, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        final Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269624.PlaylistManager.action.LOAD", null, this, Audio269624_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269624_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Returns false while the cache service is unbound or the path is null or empty. Otherwise the
     * cache service turns the stored file name into a local path and the file system is checked
     * for that file.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getLocalPath(path)).exists();
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and with what the player is doing. The activity field has to be set before execute, since
     * doInBackground reads the playlist, cache service and player through it. The task returns a
     * boxed true when any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio269624 activity;

        @Override
        protected void onCancelled(){
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The whole pass needs both a playlist and a bound cache service. The two preference
            // flags are read once at the start of the pass.
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean downloadFiles = CachePreferences.isCacheEnabled();
                boolean precacheFiles = CachePreferences.isAutoDownloadEnabled();
                if (activity.player != null) {
                    // When this list is not the one playing, currentTrack is AudioItem.empty(),
                    // and the later current-track branch is skipped anyway because
                    // isPlayingPlaylist is false.
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.player.getPlaylist());
                    AudioItem currentTrack = (isPlayingPlaylist) ? activity.player.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checking isCancelled on every item lets the cancel(true) in onStop end
                        // the pass part-way through.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A record flagged as downloaded loses the flag when caching is
                                // turned off or its file no longer exists.
                                if (cacheItem.downloaded) {
                                    boolean stillDownloaded = downloadFiles && activity.cachedFileExists(cacheItem.fileName);
                                    if (!stillDownloaded) {
                                        activity.cacheService.markDownloaded(url, false);
                                        result = true;
                                    }
                                } else {
                                    // A record in DOWNLOADED state without the flag gets the flag
                                    // when caching is on and the file exists. Otherwise it is
                                    // reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean stillCached = downloadFiles && activity.cachedFileExists(cacheItem.fileName);
                                        if (stillCached) {
                                            activity.cacheService.markDownloaded(url, true);
                                        } else {
                                            activity.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic download on, QUEUED items start downloading
                                // unless they are not cacheable or are live streams.
                                if (precacheFiles && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track takes its state from the player: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. A stopped player leaves
                            // the record as it is. This step runs even for tracks that have no
                            // cache record yet.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                if (activity.player.isPlaying()) {
                                    CacheItem.CacheState state = activity.player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setCacheStatus(url, state);
                                    result = true;
                                } else if (activity.player.isPaused()) {
                                    activity.cacheService.setCacheStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the disk check runs, and play states are not
                    // touched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                boolean changed = false;
                                if (cacheItem.downloaded) {
                                    boolean stillDownloaded = downloadFiles && activity.cachedFileExists(cacheItem.fileName);
                                    if (!stillDownloaded) {
                                        activity.cacheService.markDownloaded(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean stillCached = downloadFiles && activity.cachedFileExists(cacheItem.fileName);
                                        if (stillCached) {
                                            activity.cacheService.markDownloaded(url, true);
                                        } else {
                                            activity.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        result = changed = true;
                                    }
                                }
                                if (changed) {
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return result;
        }


        @Override
        protected void onPostExecute(Object o) {
            // A cancelled task skips the redraw, so a pass stopped in onStop does not touch the
            // list.
            Boolean result = (Boolean)o;
            if (!isCancelled() && result) {
                if (activity.recyclerView != null){
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Completion path for a stream info lookup, reached through TrackDescriptionListener. The task
     * and pending item are cleared at once so onSaveInstanceState no longer saves them. The dialog
     * work is posted to the handler, so the caller's thread does not matter: it removes the
     * progress dialog, fills the track info fields and shows the info dialog.
     */
    void showTrackInfo(AudioItem audioItem, DownloadResult metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String shoutcastInfo = "";
                    // The reference check against DownloadResult.empty() treats the value that
                    // onError and the known-bad URL path pass in as having no metadata.
                    if (metadata!= null && metadata != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title = metadata.getSongTitle();
                        if (title.length() > 0) {
                            // For example, item title "Radio" and song title "Tune" give "Radio",
                            // two line separators, then "Tune". An empty song title leaves just
                            // the item title.
                            title = audioItem.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }
                        trackInfoTitle = title;
                        // A non-zero status reads as online. The lines below fill the listener
                        // counts, peak, maximum and bitrate into string resources, each on its own
                        // line.
                        shoutcastInfo =  getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Stream lookups supply no artist, album or year, so those dialog sections are
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The scroll offset is reset so new info opens at its top rather than at the
                    // previous dialog's saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Returns "soundboard_event".
     */
    private static String analyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Reads the mode that setRepeatMode stored, defaulting to OFF when nothing is stored. valueOf
     * throws IllegalArgumentException if the stored text is not one of the enum's names.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Scrolls back to the row saved by saveListPosition in this activity's own preferences, or to
     * row 0 when nothing is saved.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null){
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the index of the first completely visible row. NO_POSITION, for example when the list
     * is empty or no row is fully visible, is stored as 0. onPause and the refresh menu item call
     * it so the list reopens at the same place.
     */
    private void saveListPosition() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null){
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null){
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks index as the playlist's current track, hands the playlist to the player and sends the
     * play action to the player's own service class with the index as TRACK_INDEX. Nothing is sent
     * when the adapter has no item at index or the player is not connected yet.
     */
    private void playTrack(int index) {
        if (playlist != null){
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (player != null) {
                player.setPlaylist(playlist);
                player.playerType = 1;
                player.setAutoPlay(false);
                Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
                startService(intent);
                // Forgetting the cached title view makes setTrackTitle look it up again next time.
                trackTitleView = null;
                // Binding again covers the state after onServiceDisconnected, which clears
                // serviceBound but leaves player set.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * True when the bound player holds a playlist matching this activity's. The audio receiver and
     * the prev and next buttons use it to decide whether the service or only the local playlist
     * should move.
     */
    private boolean isPlayingPlaylist() {
        return(player != null && playlist != null && playlist.matches(player.getPlaylist()));
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // An empty player is given this playlist. If the player already holds a matching playlist,
        // that instance replaces ours and goes into the adapter, so list and service share one
        // object and one current index. A pending auto-play request then starts, and an explicit
        // index wins over the first track.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            player = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && player != null) {
                Playlist existingPlaylist = player.getPlaylist();
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    player.setPlaylist(playlist);
                    player.playerType = 1;
                    player.setAutoPlay(false);
                }
                else if (playlist.matches(existingPlaylist)) {
                    playlist = existingPlaylist;
                    player.playerType = 1;
                    player.setAutoPlay(false);
                    PlaylistAdapter plalylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (plalylistAdapter != null) {
                        plalylistAdapter.setPlaylist(playlist);
                    }
                }
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
        }

        // Only the flag is cleared. player keeps its old reference, which is why playTrack can
        // still see a player while unbound and bind again.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // From here on cacheService, and with it cachedFileExists and the direct cache calls in
        // the context menu, can be used. The current file is set before mergeAndDelete is called.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio269624_cache.dat");
        }

        // The pending playlist task is dropped together with the cache binding.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingPlaylistTask = null;
        }
    };

    /**
     * A missing telephony service counts as a phone, so only a device reporting PHONE_TYPE_NONE
     * counts as not a phone. On such a device the ringtone menu entry is hidden and
     * setAsSoundForItem refuses ringtones.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API level 23 (M) there is no runtime check of this permission, so true is returned.
     * From API 23 on, Settings.System.canWrite answers.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Readable name of a RingtoneManager type, used in toast messages. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Last step of the sound-setting flow. It checks storage, playlist and index, then rejects
     * live streams and, on devices without telephony, ringtones, each with a toast. Otherwise it
     * sends the item, the playlist folder and the RingtoneManager type to SetRingtoneService,
     * which reports back through a RINGTONE_SET or ERROR broadcast. An invalid index leaves
     * audioItem null and gives the could-not-get-item toast.
     */
    private void setAsSoundForItem(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * The shuffle mode copied into every playlist built by onCreate and expandPlaylist, and into
     * every playlist received by PlaylistManagerReceiver.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (player != null) {
                shuffleMode = player.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The saved preference comes first. The playlist's mode, the player's mode and finally OFF are
     * used only when getSavedRepeatMode returns null, which happens when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (player != null) {
                repeatMode = player.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    //region Activity lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts connect this screen with the player, playlist manager and ringtone
        // services. The receivers themselves are registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio269624_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        // After recreation, showingTrackInfo and the info fields bring the dialogs back. A saved
        // pending track item means a lookup was in progress, which also counts as restoring track
        // info for the playlist load below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Android re-creates managed dialogs after recreation and calls onPrepareDialog for
            // them, so a restored pending item restarts its lookup there.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A row index from the launching intent is played once the player and the list are
            // both ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // When the manager service is not already loading or expanding this playlist, an
        // expandable playlist starts a load, and a fixed playlist is built right here from the
        // resource arrays and shown at once. When the service is busy, its broadcast will deliver
        // the playlist, so only the flags and the refresh animation are restored.
        if (!Audio269624_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269624_track_types, R.array.Audio269624_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Maximum age of the saved playlist: one day, or 0 while track info is being restored
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id that expandPlaylist uses.
                expander.id = "Audio269624/playlist_57";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio269624_track_files,
                        R.array.Audio269624_track_titles,
                        R.array.Audio269624_track_descriptions,
                        R.array.Audio269624_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are worked out again; after recreation they came from the
            // saved state.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio269624_track_types, R.array.Audio269624_track_files);
            }
            if (Audio269624_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The starting rotation lets onPause tell a rotation apart from leaving the screen.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    @Override
    public void onPause() {
        // Stops playback when the screen is left with the display rotation unchanged since
        // onCreate. When the rotation differs, as while rotating, playback continues.
        super.onPause();
        if (player != null){
            if (player.isPlaying()) {
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null){
                    int rotation = display.getRotation();
                    if (startRotation == rotation){
                        startService(new Intent(player.getStopAction(), null, this, player.getClass()));
                    }
                }
            }
        }
        // Saving the position here lets restoreListPosition bring the list back after a restart or
        // recreation.
        saveListPosition();
        // retainingInstance is reset here. When the activity is being recreated for a
        // configuration change, onRetainCustomNonConfigurationInstance sets it again before
        // onDestroy runs.
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // Stops playback unless the activity is being recreated, cancels any track info lookup and
        // drops the player reference.
        if (player != null) {
            if (!retainingInstance){
                if (player.isPlaying()) {
                    startService(new Intent(player.getStopAction(), null, this, player.getClass()));
                }
            }
        }
        if (trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        player = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart(){
        // Coming back from stopped, an expandable playlist is expanded again when the manager
        // reports EXPANDED, or reloaded from its file when it reports SAVED. Any other status
        // leaves the playlist alone.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio269624_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED){
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    // Binds the player service and registers the broadcast receivers
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The requested flag prevents a second bind while one is still pending. The connection
        // callback later sets player and serviceBound.
        if (!serviceBound && !serviceBindRequested){
            serviceBindRequested = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start and set back to null in onStop,
        // so these null checks prevent double registration.
        if (audioReceiver == null){
            final IntentFilter audioFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null){
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null){
            final IntentFilter ringtoneFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null){
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null){
            final IntentFilter playlistFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dranenix.voicesofmlbb.Audio269624.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null){
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio269624_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling ends any cache pass at its next isCancelled check, so it does not go on to
        // redraw the list afterwards.
        if (cacheSyncTask != null){
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both bind flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null){
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null){
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null){
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are forgotten so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // Collapsing the refresh action also clears refreshAnimating.
        stopRefreshAnimation();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the request types from setAsSoundWithPermission, and a grant
        // completes the action for pendingItemIndex. The pending fields are cleared whatever the
        // outcome, including for codes that are passed on to super.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen. If the permission is now held, the
        // stored request moves on to the storage permission check; otherwise it is abandoned.
        // super is called for every code.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingItemIndex != -1){
                        setAsSoundWithPermission(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs when the activity is being recreated for a configuration change, so onDestroy keeps
        // playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything the track info dialogs, the refresh animation and the status text need
        // to come back after recreation; onCreate reads it back. The scroll offset is taken from
        // the live dialog view only while the dialog is showing, and otherwise no offset is
        // written, so onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null){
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving for home or another app stops playback unless the activity is being recreated.
        if (player != null) {
            if (!retainingInstance) {
                if (player.isPlaying()) {
                    startService(new Intent(player.getStopAction(), null, this, player.getClass()));
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269624_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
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
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor){
        // -1 is ignored, so a missing colour keeps the previous swatch.
        if (backgroundColor != -1) this.toolbarSwatch = backgroundColor;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray(){
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }


    //endregion

    //region Progress indicators

    private void startRefreshAnimation() {
        // When the refresh menu item exists its action view is expanded now. Otherwise
        // refreshAnimating remembers the request, so onCreateOptionsMenu can start the animation
        // once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }
    //endregion

    //region Implementation of PlaylistAdapter.ContextMenuListener
    // This method is called to create context menu
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the long-press menu for row index. The group id carries the action (1 ringtone, 2
        // notification, 3 alarm, 4 share) and the item id carries the row index, which
        // onContextItemSelected reads back. Entries appear only when allowed, and the ringtone
        // entry also needs a telephony device. An invalid index produces a menu with no entries.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && isPhoneDevice()) {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        // Dispatches on the group id set by onCreateItemContextMenu, with the row index in the
        // item id. An item id of -1, or a group not handled here, goes to super. Groups 1 to 3 go
        // through requestWriteSettingsAccess when the write-settings permission is missing; the
        // storage check then follows in setAsSoundWithPermission.
        boolean result = true;
        AudioItem audioItem = null;
        int index = item.getItemId();
        if (index != -1) {
            int id = item.getGroupId();
            switch (id) {
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsAccess(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsAccess(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsAccess(3, index);
                        }
                    }
                    break;
                }
                // Shares the row's track label as plain text through the system chooser for
                // ACTION_SEND. A missing playlist or item gives an error toast instead.
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackLabel = buildTrackLabel(audioItem);
                                if (trackLabel.length() == 0) {
                                    String themeName = ThemeHelper.getThemeName(this, themeIndex);
                                    trackLabel = getString(R.string.listening_to, themeName);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Starts a cache download for a cacheable item that is not a live stream. It goes
                // directly through the bound cache service or, when that is not bound, as a
                // DOWNLOAD intent with autoplay turned off.
                case 12: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancels a download, and needs the bound cache service to do so.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Download, then play. A PLAY intent for this row and playlist is wrapped in a
                // PendingIntent and handed to the download, together with a PendingIntent that
                // reloads the saved playlist file. Fresh request codes from IdGenerator keep these
                // PendingIntents distinct, because getService returns an existing PendingIntent
                // when the intent and the request code match one that already exists.
                case 11: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                final int randomSeed = IdGenerator.nextId();
                                Playlist playlistToStart = playlist;
                                final String trackName = audioItem.title;
                                // Set up the request to play the item when downloaded
                                Intent playRequest = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                                playRequest.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
                                playRequest.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                                if (playlistToStart != null) {
                                    playRequest.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlistToStart.id);
                                }
                                playRequest.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269624_PlaylistManager.getPrefix());
                                if (trackName != null && !trackName.isEmpty()) {
                                    playRequest.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", trackName);
                                }
                                Intent loadIntent = Audio269624_PlaylistManager.createLoadIntent(this, "Audio269624_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                                playRequest.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, randomSeed, playRequest, 0);
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Soundboard", "Play", "Audio269624");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Showing the progress dialog triggers onPrepareDialog, which starts the lookup
                // for pendingTrackItem.
                case 6: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269624");
                    break;
                }
                // Pause and stop act only when the player is playing this playlist and the row is
                // playable, so they cannot interrupt another screen's playback.
                case 16: {
                    if (player != null && playlist != null) {
                        if (playlist.matches(player.getPlaylist()) && playlist.isPlayable(index)) {
                            player.playerType = 1;
                            player.setAutoPlay(false);
                            Intent pauseRequest = new Intent(player.getPauseAction(), null, this, player.getClass());
                            startService(pauseRequest);
                        }
                    }
                    break;
                }
                case 17: {
                    if (player != null && playlist != null) {
                        if (playlist.matches(player.getPlaylist()) && playlist.isPlayable(index)) {
                            player.playerType = 1;
                            player.setAutoPlay(false);
                            Intent stopRequest = new Intent(player.getStopAction(), null, this, player.getClass());
                            startService(stopRequest);
                        }
                    }
                    break;
                }
                // Rewinds a track. When it is in the playing list the player seeks to 0, and the
                // cache's stored progress for its URI is reset to 0. The list redraws when either
                // of these happened.
                case 18: {
                    boolean changed = false;
                    if (player != null && playlist != null) {
                        if (playlist.matches(player.getPlaylist()) && playlist.isPlayable(index)) {
                            player.playerType = 1;
                            player.setAutoPlay(false);
                            player.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setCacheProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setCacheProgress(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, through the bound service or as a DELETE intent when
                // unbound.
                case 19: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /// Called when a track in the playlist is selected for playback
    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as a click on a row with no position, are ignored.
        if (trackIndex < 0){
            return;
        }
        playTrack(trackIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269624");
    }
    //endregion

    //region Button actions
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play restarts the playlist at its current index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (player != null) {
                    player.setPlaylist(playlist);
                    player.playerType = 1;
                    Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269624");
                }
            } else if (id == R.id.pause) {
                if (player != null) {
                    Intent intent = new Intent(player.getPauseAction(), null, this, player.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (player != null) {
                    Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local playlist's current index moves and the list
                // redraws.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(player.getPreviousAction(), null, this, player.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(player.getNextAction(), null, this, player.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle){
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message = "";
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL){
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat){
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode){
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
                    default:
                        break;
                }
            }
        }
    }

    //endregion

    //region Dialogs
    // Used to track the "getting track info" progress dialog
    AudioItem pendingTrackItem;
    /**
     * The running lookup task. The progress dialog's cancel and onDestroy cancel it, and it is
     * cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    // Used by the track info dialog
    private View trackInfoView;
    /**
     * Content of the info dialog, kept in fields so it can be saved and restored across recreation
     * and so onPrepareDialog can fill a rebuilt view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Ids of the managed dialogs used with showDialog and removeDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Copies the stored fields into the inflated view. Each optional section (artist,
            // album, year, stream statistics, description) shows its heading, divider and text
            // only when its field has text, and otherwise hides all three with GONE. An empty
            // title shows a placeholder string.
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descrHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descrLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descrText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descrHeading != null) {
                            descrHeading.setVisibility(View.VISIBLE);
                        }
                        if (descrLine != null) {
                            descrLine.setVisibility(View.VISIBLE);
                        }
                        if (descrText != null) {
                            descrText.setText(trackInfoDescription);
                            descrText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out, restoring the saved offset. It only happens when a
                                // description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descrHeading != null) {
                            descrHeading.setVisibility(View.GONE);
                        }
                        if (descrLine != null) {
                            descrLine.setVisibility(View.GONE);
                        }
                        if (descrText != null) {
                            descrText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case TRACK_INFO_PROGRESS_DIALOG: {
                // Track info for the pending item. Live streams use StreamInfoTask, asset files
                // use AssetTrackInfoTask, and other URLs use StreamTrackInfoTask. The stream task
                // reports to a TrackDescriptionListener, which calls showTrackInfo; the others to
                // Audio269624TrackInfoLoadedCallback.
                AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live URL equal to lastBadHtml skips the network lookup and shows the
                        // item with empty metadata.
                        if (isNewErrorHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackDescriptionListener(this, audioItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {
                            DownloadResult metadata = DownloadResult.empty();
                            showTrackInfo(audioItem, metadata);
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        TrackInfoCallback listener = new Audio269624TrackInfoLoadedCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            final AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTrackInfoTask;
                            try {
                                String audioURL = audioItem.uri;
                                // Asset paths get the playlist folder in front when one is set:
                                // folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                String audioFolder = playlist.folder;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    audioURL = audioFolder + "/" + audioURL;
                                }
                                assetTrackInfoTask.execute(getAssets().openFd(audioURL));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // Dismiss the progress dialog
                                if (handler != null) {
                                    final AudioItem thisAudioItem = audioItem;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            trackInfoTitle = thisAudioItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = thisAudioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(listener);
                            trackInfoTask = streamTrackInfoTask;
                            streamTrackInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // Dismiss the progress dialog
                    if (handler != null) {
                        // Without an item there is nothing to look up, so the progress dialog is
                        // removed. The removal is posted so it runs after onPrepareDialog has
                        // finished.
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
            default:
                return;
        }
    }

    /**
     * Connects the stream info lookup to showTrackInfo. Errors are passed on as empty metadata, so
     * the progress dialog closes and the info dialog opens in both cases.
     */
    class TrackDescriptionListener implements Downloader.DownloadListener {

        Audio269624 activity;
        AudioItem audioItem;

        protected TrackDescriptionListener(Audio269624 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        public AudioItem getAudioItem() {
            return audioItem;
        }

        @Override
        public void onResult(DownloadResult metadataObject) {
            DownloadResult metadata = (DownloadResult)metadataObject;
            Audio269624.this.showTrackInfo(audioItem, metadata);
        }

        @Override
        public void onError(String url, int code) {
            DownloadResult metadata = DownloadResult.empty();
            Audio269624.this.showTrackInfo(audioItem, metadata);
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog once. Later showDialog calls reuse it and only run
        // onPrepareDialog, which is why refreshTrackInfoViews removes the info dialog to force a
        // rebuild.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and discards the dialog, so the next request builds
                // a fresh progress dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            case TRACK_INFO_DIALOG: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing the info dialog either way clears showingTrackInfo, so it is
                            // not brought back after recreation.
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    //endregion

    //region Option menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and refresh items are removed when they are not wanted. The refresh item is
        // kept for expandable playlists and starts any animation that was requested before the
        // menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry for the current repeat mode, falling back to the OFF entry.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when an options menu item is selected; this is the "meat" of our menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays false for ids not handled here, for the shuffle items, and for repeat items
        // while there is no playlist, and all of those fall through to super.
        boolean result = false;
        switch (item.getItemId()) {
            // The position is saved first so the list can return to it when the expanded playlist
            // arrives and refreshList restores it.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269624");
                result = true;
                break;
            }
            case R.id.stop: {
                if (player != null) {
                    startService(new Intent(player.getStopAction(), null, this, player.getClass()));
                }
                result = true;
                break;
            }
            case R.id.goto_current_track: {
                String message = getString(R.string.no_current_track);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
                result = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // The share text prefers the player's now-playing text, unless it equals the no-track
            // string, followed by the remote URI. Without an active player it uses the playlist's
            // current item. If the text is still empty, a listening-to line with the theme name is
            // sent.
            case R.id.share: {
                String shareBody = "";
                if (player != null && player.isActive()) {
                    String currentTrack = player.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem audioItem = player.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += audioItem.uri;
                    }
                }
                else if (playlist != null){
                    if (playlist.getCurrentIndex() != -1){
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareBody = buildTrackLabel(audioItem);
                    }
                }
                String trackLabel = shareBody;
                if (trackLabel.length() == 0){
                    String themeName = ThemeHelper.getThemeName(this, themeIndex);
                    shareBody = getString(R.string.listening_to, themeName);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(shareIntent);
                result = true;
                break;
            }
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    //endregion

    private void setTrackTitle(String title){
        // Also stores the text in statusText so onSaveInstanceState keeps it. The view is looked
        // up on first use and then kept.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTrackTime(String time) {
        // Looks the view up on first use and keeps it; blinkRunner reads the same field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void expandPlaylist(){
        // Builds a playlist from the expander's id, modes and class name, puts it in the manager's
        // shared slot, and asks the manager to fill it from the four resource arrays and save it
        // to the playlist file. The refresh animation runs until PLAYLIST_EXPANDED arrives or an
        // ERROR broadcast reports ERROR_EXPANDING.
        final Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269624.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269624_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269624/playlist_57";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Put the playlist where the manager can access it to expand it
        Audio269624_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269624_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269624_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269624_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269624_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269624_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist(){
        // The playlist is put in the manager's shared slot before the SAVE intent is sent, the
        // same hand-off that expandPlaylist uses.
        final Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269624.PlaylistManager.action.SAVE", null, this, Audio269624_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269624_playlist.json");
        Audio269624_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad(){
        // Loads the banner again when the delayed ad load fires.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void refreshList() {
        // Attaches a PlaylistAdapter on first use and afterwards swaps the playlist into it, then
        // restores the scroll position. A pending auto-play index plays only when the player is
        // stopped, or paused on another playlist, so this playlist is not interrupted; the index
        // is used up either way. The first-track request works the same way with index 0.
        if (recyclerView == null){
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio269624));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && player != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingThisPlaylist = playlist.matches(player.getPlaylist());
                if (player.isStopped() || (player.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (!autoPlayFirstTrack) {
                return;
            } else {
                boolean playingThisPlaylist = playlist.matches(player.getPlaylist());
                if (player.isStopped() || (player.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    // Hands a newly loaded playlist to the player, keeping its current position and play mode
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        if (player != null && newPlaylist != null) {
            Playlist playerPlaylist = player.getPlaylist();
            if (playerPlaylist != null) {
                // Keep the playlist position index in sync
                Playlist.prepare();
                // A player holding some other playlist gets newPlaylist only when isSamePlaylist
                // says it is the same list. The new copy then takes the player's position: the
                // stored index when it still points at the playing item, otherwise the item's new
                // index found by item and then by URI. For example, a track at row 4 that is now
                // at row 6 gives index 6.
                if (!playerPlaylist.matches(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = playerPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), player.getCurrentItem())) {
                        AudioItem audioItem = player.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Keep the play mode the same
                newPlaylist.playbackState = player.getPlaybackState();
            }
            player.setPlaylist(newPlaylist);
            player.playerType = 1;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist other than this one are ignored, so another screen's
            // playback does not move this list's controls.
            if (!isPlayingPlaylist()){
                return;
            }
            // Playback messages
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                int playerTypeId = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar's maximum follows the current track's duration before the new
                // position is applied.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (player != null) {
                        seekBar.setMax(player.getDuration());
                    }
                    seekBar.setProgress(position);
                    setTrackTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)){
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)){
                // A player error is shown in the track title and, through statusText, survives
                // recreation.
                String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (message != null){
                    setTrackTitle(message);
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playerHasPlayingPlaylist is worked out before playlist is replaced, since it
            // compares against the old one. The loaded playlist takes the current modes, is handed
            // to the player, shown, and saved back to its file.
            if ("com.dranenix.voicesofmlbb.Audio269624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playerHasPlayingPlaylist = (player != null) && (player.getPlaylist() == null || player.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the fully expanded playlist
                Playlist newPlaylist = Audio269624_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Restore the repeat and shuffle modes to the values saved in the UI
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playerHasPlayingPlaylist) {
                        player.setPlaylist(playlist);
                        player.playerType = 1;
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.Audio269624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.dranenix.voicesofmlbb.Audio269624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load but without saving here, since expandPlaylist asks the
                // manager to save after expanding. The refresh animation then stops.
                boolean playerHasPlayingPlaylist = (player != null) && (player.getPlaylist() == null || player.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio269624_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Restore the repeat and shuffle modes to the values saved in the UI
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshList();
                    if (playerHasPlayingPlaylist) {
                        player.setPlaylist(playlist);
                        player.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.dranenix.voicesofmlbb.Audio269624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
            }
            else if ("com.dranenix.voicesofmlbb.Audio269624.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has handling, which stops the animation. valueOf throws
                // IllegalArgumentException for a name that is not a PlaylistStatus.
                String statusName = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

}
