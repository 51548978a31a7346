/*
 * Displays a soundboard: a list of audio tracks in a RecyclerView whose taps, buttons and
 * long-press menu drive playback in a bound AudioService and downloads in AudioCacheService. The
 * playlist is either built straight from resource arrays in onCreate or requested from
 * Audio269598_PlaylistManager, a service that answers through local broadcasts handled by
 * PlaylistManagerReceiver. Each result is pushed into the service by syncServicePlaylist and into
 * the adapter by refreshList, which also runs any pending autoplay. onStart binds the player and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so service calls are
 * guarded by null checks on audioService. Setting a sound as ringtone, notification or alarm
 * passes a system-settings check and then a storage-permission check, with the request held in
 * pendingRequestType and pendingTrackIndex across dialogs.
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
 * The activity is passed to the PlaylistAdapter in refreshList as its listeners, so row taps
 * arrive in onItemClick and long presses in onCreateItemContextMenu; presses on the views whose
 * ids onClick checks (play, pause, stop, prev, next, shuffle, repeat) arrive in onClick.
 */
public class Audio269598 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean sFirstRun = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Both ids go through showDialog and removeDialog: onCreateDialog builds a dialog once per id,
     * onPrepareDialog refills it on every show, and removeDialog discards it so the next show
     * builds it again.
     */
    private static final int PROGRESS_DIALOG = 3;

    // Service object (subclass of AudioService)
    private AudioService audioService;

    // Service object (subclass of AudioCacheService)
    private AudioCacheService cacheService;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a non-null field means the receiver is currently registered with
     * broadcastManager.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; a local broadcast manager delivers intents only inside this app's
     * process, so the player, playlist manager and ringtone services must use local broadcasts to
     * reach these receivers.
     */
    private LocalBroadcastManager broadcastManager;

    // Service connection state
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending; onStop resets it together with serviceBound after unbinding.
     */
    private boolean serviceStarting = false;

    /**
     * Tracks the cache service connection; cacheConnection sets it true on connect and false on
     * disconnect.
     */
    private boolean cacheBound;

    /**
     * True when the resource track list needs the playlist manager to expand it; it picks the
     * loading path in onCreate, makes onStop save the playlist and lets onRestart reload it, and
     * it is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the service and the playlist are
     * available; it is cleared after that attempt in the service connection and in refreshList.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change, until the next onPause; onDestroy and onUserLeaveHint
     * leave playback running while it is set.
     */
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * kept in the saved instance state.
     */
    private boolean needRefresh;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service's playback position into the seek bar and time label, then reposts itself
     * one second later while the service is playing, so the updates stop on their own once
     * playback ends or pauses.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has no position to report; the label then
                // shows 0:00 instead of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    showCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    showCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio269598.this.progressUpdater, 1000L);
                }
            }
        }
    };

    // Blinker
    private final BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time label when the flag is true and hides it when false, then
            // flips the flag, so consecutive ticks alternate between visible and invisible.
            if (currentTimeView != null) {
                int newVis = View.VISIBLE;
                if (titleBlinkVisible) {
                    newVis = View.VISIBLE;
                } else {
                    newVis = View.INVISIBLE;
                }
                currentTimeView.setVisibility(newVis);

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    // Title for analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269598_activity_title);
    }

    // Analytics event name
    private static String sendAnalyticsEvent() {
        // Lowercases the type string and appends a suffix, giving soundboard_event.
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and list position of a set-as-sound
     * request, held across the permission dialogs and the system settings screen; -1 in both means
     * nothing is pending, and each outcome resets them.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without it, either a rationale
     * dialog is shown first or the permission is requested directly, using the sound type as
     * request code so onRequestPermissionsResult knows which sound to set. With it, the sound is
     * set at once. Callers reach this only after canWriteSettings has returned true, directly from
     * onContextItemSelected or after the settings screen via onActivityResult.
     */
    private void requestWritePermissionForSound(int requestType, int pos) {
        pendingRequestType = requestType;
        pendingTrackIndex = pos;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale path asks first: OK passes the request on to the system prompt,
                // while Cancel, any other button or dismissing the dialog clears the pending
                // request.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Reset request state vars
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            // The request code equals the pending type, matching the case numbers
                            // handled in onRequestPermissionsResult.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request permission
                                ActivityCompat.requestPermissions(Audio269598.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            }

                            default: {
                                // Reset request state vars
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                // The back key or a touch outside the dialog reaches this listener instead of
                // onClick, so it also has to clear the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset request state vars
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);

            } else {
                // Request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
            // The early return keeps pendingRequestType and pendingTrackIndex set, because the
            // answer arrives later in onRequestPermissionsResult or in the dialog listener.
            return;
        }

        // Permission is granted
        switch (requestType) {
            case 1: {
                // Set ringtone
                setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                // Set notification sound
                setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                // Set alarm sound
                setAsSound(pos, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                break;
            }
        }

        // Reset request state vars
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds a share line from the item: the title followed by whichever of artist, album and year
     * are non-empty, comma separated in parentheses. For title T with artist A and year C but no
     * album the text is "T (A, C)"; with none of the three it stays "T". Remote items get their
     * uri appended after a space, untitled items fall back to the uri alone, and a null item
     * leaves an empty string. The result goes through the listening_to format string.
     */
    private String describeTrack(AudioItem item) {

        String trackTitle = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    String text = title + " (";

                    if (haveArtist) {
                        text += artist;

                        if (haveAlbum) {
                            text += ", " + album;
                        }

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }

                    title = text + ")";
                }

                if (item.isRemote()) {
                    // Append the URL of a remote track
                    trackTitle = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    trackTitle = title;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting a copy no older
     * than the given age in milliseconds; the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. Callers pass 86400000, which is 24
     * × 60 × 60 × 1000, one day, or 0 when onCreate is restoring track info.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.dranenix.voicesofmlbb.Audio269598.PlaylistManager.action.LOAD", null,
                this, Audio269598_PlaylistManager.class);
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269598_playlist.json");
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Runs off the main thread to reconcile each playlist item's cache record with the files on
     * disk and with the player's state, returning true when any record changed so onPostExecute
     * can refresh the list. The activity field has to be set before execute, since every access
     * goes through it; onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio269598 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean result = false;

            // Without a playlist or a bound cache service there is nothing to compare, and false
            // is returned so the list is not refreshed.
            if (playlist != null && activity.cacheService != null) {

                // This method will iterate over all items in the playlist
                // and clean up the cache information.

                // Grab preferences for cache item checks
                boolean checkFiles = CachePreferences.isCacheEnabled();
                // With the cache disabled, checkFiles is false, so every item marked downloaded is
                // unmarked below and every DOWNLOADED state is reset to NONE, because the file
                // checks are skipped.
                boolean retryQueuedItems = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is playing some other playlist, AudioItem.empty() is used
                    // as the current item, and isCurrentPlaylist being false already rules out
                    // restoring a play state below.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listCount = activity.playlist.size();

                    // The loop checks isCancelled before each item, so cancelling from onStop
                    // stops the scan between items rather than in the middle of an update.
                    for (int i = 0; i < listCount && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String remoteUri = item.uri;

                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        if (activity.cacheService.isInCache(remoteUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(remoteUri);

                            // Two inconsistent pairings are repaired: a downloaded flag whose file
                            // cannot be confirmed is cleared, and a DOWNLOADED state without the
                            // flag becomes downloaded when the file exists or NONE when it does
                            // not.
                            if (cacheItem.downloaded) {
                                if (!(checkFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                    // The file is missing, unmark it
                                    activity.cacheService.markDownloaded(remoteUri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.markDownloaded(remoteUri, true);
                                } else {
                                    activity.cacheService.setCacheStatus(remoteUri, CacheItem.CacheState.NONE);
                                }

                                result = true; // trigger UI update
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items are re-sent for download when auto-download is on, but
                            // only when cacheable and not live streams. Otherwise an item still
                            // marked PLAYING or STREAMING that is not the current track of the
                            // current playlist is set to STOPPED, so an old play marker does not
                            // linger in the list.
                            if (retryQueuedItems && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                                // The playing cache item is not the track being played
                                cacheItemStopped(remoteUri);
                                result = true; // trigger UI update
                            }
                        }

                        // For the track the player is on, the cache state is rewritten from the
                        // player: playing while streaming gives STREAMING, playing otherwise
                        // PLAYING, paused PAUSED; in any other player state the item is skipped
                        // without changing the result.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            // Restore the state of the current item, based
                            // on the playing state of the player
                            CacheItem.CacheState playState;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                playState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.cacheService.setCacheStatus(remoteUri, playState);
                            result = true; // trigger UI update
                        }
                    }
                } else {

                    // Activity has no audio service reference, so just check
                    // the downloaded state of all items

                    int listCount = activity.playlist.size();

                    // Without a player only the downloaded-file consistency is checked; queued,
                    // playing and streaming states are left as they are.
                    for (int i = 0; i < listCount && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String remoteUri = item.uri;

                        if (activity.cacheService.isInCache(remoteUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(remoteUri);

                            // The continue statements skip both the update and the result flag
                            // when the record already matches the file state, so only real changes
                            // trigger a refresh.
                            if (cacheItem.downloaded) {
                                if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }

                                // The file is missing, unmark it
                                activity.cacheService.markDownloaded(remoteUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.markDownloaded(remoteUri, true);
                                } else {
                                    activity.cacheService.setCacheStatus(remoteUri, CacheItem.CacheState.NONE);
                                }
                            }

                            result = true; // trigger UI update
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Marks the cache record for this uri as STOPPED through the activity's cache service.
         */
        private void cacheItemStopped(String remoteUri) {
            activity.cacheService.setCacheStatus(remoteUri, CacheItem.CacheState.STOPPED);
        }

        /**
         * Nothing to undo here; for a cancelled AsyncTask onPostExecute is not called, so no
         * refresh happens after cancellation.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the scan changed something and the task was not
            // cancelled; notifyDataSetChanged rebinds every visible row.
            if (!isCancelled() && result && activity.recyclerView != null) {

                // Update the UI
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Cache sync task
    private CacheSyncTask cacheSyncTask;

    // Track info view (contained in a dialog)
    private View trackInfoView;
    /**
     * These fields hold the track info dialog's text: setTrackInfo fills them, onPrepareDialog
     * copies them into the views, and onSaveInstanceState with onCreate carry them across
     * recreation so a reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState while the dialog
     * shows and reapplied after layout in onPrepareDialog; 0 opens it at the top.
     */
    int trackInfoScrollY;

    // Track info task
    volatile String lastErrorHtml;
    /**
     * The item whose info is being fetched; set from the menu selection and cleared when the
     * lookup ends. It is saved as a parcelable, and a restored progress dialog starts its lookup
     * again in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy,
     * and set to null whenever a lookup ends.
     */
    TrackInfoTask infoTask;

    // Fill the track info fields from an item and its stream info
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        // A null result and the result returned by DownloadResult.empty(), compared by reference,
        // both count as failure. On success a non-empty song title is appended after two line
        // separators, so an item titled R with song S becomes R, a blank line, then S.
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");

            String customTitle = result.getSongTitle();

            if (customTitle.length() > 0) {
                trackInfoTitle = item.title + separator + separator + customTitle;
            } else {
                trackInfoTitle = item.title;
            }

            // Show Shoutcast info
            String status;

            // A non-zero status counts as online, zero as offline.
            if (result.status != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }

            // The stream status block has one line each for online state, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each from its own format
            // string.
            trackInfoShoutcast = status + separator
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners,
                    result.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners,
                    result.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate,
                    result.bitrate);
        } else {
            // Failed to get info
            trackInfoTitle = item.title;

            // Don't show Shoutcast info
            trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared on every call, so onPrepareDialog hides those
        // sections; the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Show track info
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clearing the task and item first means a save taken after this point no longer asks to
        // restart the lookup.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to the main-thread handler, so it runs on the UI thread
            // whichever thread delivers the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove 'getting track info' dialog
                    removeDialog(PROGRESS_DIALOG);

                    setTrackInfo(item, result);
                    // A fresh result opens at the top, and showingTrackInfo must be true before
                    // showDialog because onPrepareDialog fills the views only when it is set.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewError(item.uri);
                }
            });
        }
    }

    // Apply repeat mode to the service and playlist, and save it as preference
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String msg) {

        // Apply directly to service
        if (audioService != null) {
            // The mode goes to the service, to the current playlist and to a preferences file
            // whose name loadRepeatPref also reads, so the choice outlives this activity.
            audioService.setRepeatMode(newRepeatMode);
        }

        // Also set in playlist
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        // Save repeat mode setting in app-wide preference
        SharedPreferences preferences =
                getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, newRepeatMode.name());
                // commit writes synchronously on this thread before returning.
                editor.commit();
            }
        }

        // Menu callers pass null, which skips the toast; button presses pass text. One Toast is
        // kept and its text replaced, rather than creating a new toast for every press.
        if (msg != null && msg.length() > 0
                && msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // Confirm dialog (Yes/No) - lets you add listeners etc. to do custom
    // actions depending on the user's response.
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // The same listener handles OK and Cancel and tells them apart by the which argument;
        // dismissing with back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Check if word is a new error
    private boolean isNewError(String word) {
        // True for any non-null word that differs from lastErrorHtml; a null word gives false.
        // With lastErrorHtml null, any non-null uri counts as new.
        return (word != null && !word.equals(lastErrorHtml));
    }

    /**
     * These flags decide both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; the share entries start disabled, and shareActionEnabled
     * also controls the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;

    private boolean canWriteSettings() {
        // Android 6.0 (API 23) made changing system settings a permission the user grants on a
        // settings screen, so only from that level on is it checked at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // pre-v23 devices, "Change system settings" is
            // automatically granted at install time
            return true;
        }
    }

    /**
     * Stores the pending request, then asks the user to allow changing system settings. OK opens
     * the system screen, and the answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS,
     * which goes on to the storage check; Cancel, other buttons or dismissal clear the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestType, int pos) {
        pendingRequestType = requestType;
        pendingTrackIndex = pos;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // Reset request state vars
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        // Go to system settings screen
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app's own entry
                        // rather than at the list of all apps.
                        settingsIntent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    default: {
                        // Reset request state vars
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reset request state vars
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Broadcast receiver for passing messages from the service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Player broadcasts are not specific to this screen, so they are ignored unless the
            // service is playing this activity's playlist.
            String action = intent.getAction();

            // If the service isn't playing music from the playlist for this
            // activity, don't modify the UI.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A state change can affect any row's play or cache indicator, so every row is
            // rebound.
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                // Update the list item views, since they may have been
                // affected by whatever state change occurred
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop sets seekBar to null, so it is looked up again here on the first position
                // update after a restart.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                // Update seek bar position
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);

                    if (audioService != null) {
                        // The maximum is reset from the service's duration on every update, so the
                        // bar rescales when the track changes.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(seekPos);

                    // Update current playback time display
                    showCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // Errors go to the title view through showStatus, which also stores the text in
                // statusText so it is restored after recreation.
                String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatus(message);
                }
            }
        }

    }

    /**
     * Receiver for audio cache service events
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receiver for playlist manager events
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This screen's playlist manager answers with one of five actions; loaded and expanded
            // results replace the activity playlist, a not-loaded answer falls back to expanding
            // from the resource arrays, and errors only matter for the refresh spinner.
            if ("com.dranenix.voicesofmlbb.Audio269598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Update the player's playlist if it has none, or if it has
                // this playlist
                boolean updatePlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // updatePlayer was computed against the old playlist, before it is replaced below,
                // so the service is updated only if it had no playlist or was on this one. The
                // repeat mode comes from preferences and the shuffle mode from getShuffleMode.
                Playlist.RepeatMode storedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode storedShuffleMode = getShuffleMode();

                // The manager hands the result over through a static field rather than the intent.
                Playlist loadedPlaylist = Audio269598_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    // Use the loaded playlist. This does NOT initiate playing.
                    playlist = loadedPlaylist;

                    // Apply previously saved user prefs as current playlist settings
                    playlist.repeatMode = storedRepeatMode;
                    playlist.shuffleMode = storedShuffleMode;

                    // Order here: the service is synced first, then the adapter is refreshed,
                    // which may start autoplay, then the loaded list is saved back, and finally
                    // the service is set to the same playlist when updatePlayer allowed it.
                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    if (updatePlayer) {
                        // Apply loaded playlist to service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand manual playlist
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio269598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Update the player's playlist if it has none, or if it has
                // this playlist
                boolean updatePlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Handled like a loaded playlist except that it is not saved here, since
                // expandPlaylist already asks the manager to save after expanding, and the refresh
                // spinner started by expandPlaylist is stopped at the end.
                Playlist.RepeatMode storedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode storedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio269598_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    // Use the loaded playlist. This does NOT initiate playing.
                    playlist = loadedPlaylist;

                    // Apply previously saved user prefs as current playlist settings
                    playlist.repeatMode = storedRepeatMode;
                    playlist.shuffleMode = storedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (updatePlayer) {
                        // Apply loaded playlist to service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                stopRefreshProgress();
            } else if ("com.dranenix.voicesofmlbb.Audio269598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.dranenix.voicesofmlbb.Audio269598.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; valueOf throws IllegalArgumentException on any
                // other string. Only ERROR_EXPANDING stops the spinner, other errors leave it
                // running.
                String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hand a newly loaded playlist to the audio service, keeping the
    // service's current track if it was playing an equivalent playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while carrying over the service's current track. If the
        // service has a playlist that does not match this activity's playlist field but is the
        // same playlist, the current position is kept or found again; if it is a different
        // playlist the method returns and the service keeps it. When the service has none,
        // newPlaylist is simply set.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();

                // Callers assign the new playlist to the playlist field before calling, so this
                // compares the service list with newPlaylist; when they match, the index is left
                // alone and only the playback state is copied.
                if (!serviceList.matches(playlist)) {

                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service index is trusted only when its item is the service's current
                    // item; otherwise the current item is searched in newPlaylist, first by item
                    // and then by uri. For example, service index -1 with current item X, and X at
                    // index 6 of newPlaylist, selects index 6; if X is not found, pos stays -1 and
                    // the index is not changed.
                    int pos = serviceList.getCurrentIndex();

                    if (pos == -1 || !AudioItem.areSame(
                            serviceList.getItem(pos), audioService.getCurrentItem())) {
                        // No matching current position, try
                        // to find current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            pos = newPlaylist.indexOf(currentItem);

                            if (pos == -1) {
                                // Try to find current track by path
                                pos = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }

                // Apply the player's playback state to the new playlist
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // From here on the service uses newPlaylist, which now carries any recovered index and
            // the copied playback state.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * The activity's playlist; null until built in onCreate or delivered by the playlist manager,
     * and replaced by the service's instance on connect when they are the same playlist. Most
     * methods check it for null.
     */
    private Playlist playlist;

    /**
     * Assigned in onCreate; its adapter is the PlaylistAdapter that refreshList creates on first
     * use.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private PlaylistHolder cacheInfo;

    /**
     * The seek bar, time label and title view are looked up lazily and dropped in onStop, so they
     * are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;

    /**
     * Blink phase read and flipped by titleBlinker.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Refreshed from podcast preferences in onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Reused by setRepeatMode so consecutive mode changes replace one toast's text.
     */
    private Toast toast = null;

    // Index of the track to start playing when the activity opens
    private int autoPlayTrack = -1;

    // Rotation on pause, so service will only stay alive
    // on screen rotation:
    private int displayRotation = -1;

    /**
     * On connect, if the service already plays a non-empty playlist matching this one, the
     * activity adopts the service's instance and hands it to the adapter. If the service has no
     * playlist or an empty one, it receives this activity's playlist. A different non-empty
     * playlist is left playing. Nothing here runs while the activity's playlist is still null;
     * refreshList handles autoplay once it arrives.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is this app's ServiceBinder, and its serviceReference yields the
            // AudioService instance in the same process; the null check below covers it yielding
            // nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            if (playlist != null && audioService != null) {
                // Get playlist from audio service, if any
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like none, so it is replaced by this
                // activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // After this branch the activity, the adapter and the service share one
                    // Playlist object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Update adapter with the service's playlist instance,
                        // which may be a newer instance
                        playlist = servicePlaylist;

                        audioService.playerType = 1;

                        // Don't auto-resume any previous playing track
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist yet, give it this one
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 1;

                    // Don't auto-resume any previous playing track
                    audioService.setAutoPlay(false);
                }

                // An explicit track index from the launching intent takes precedence over the
                // pending flag; both are cleared so the autoplay happens at most once per launch.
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
        public void onServiceDisconnected(ComponentName className) {
            // The system calls this when the connection to the service's process is lost, not on
            // unbindService; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Remembers a request to show refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * The refresh menu item, non-null only while the options menu keeps it; starting and stopping
     * refresh progress act on it.
     */
    private MenuItem refreshMenuItem;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Same binder pattern as the player connection; the current cache file is set before
            // the activity's own cache file is passed to mergeAndDelete.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            // Set the cache file name and merge the activity's own cache file
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio269598_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // cacheInfo is dropped together with the connection.
            cacheInfo = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Taken here so it exists before onStart registers any receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269598_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change its own dimensions, so
        // it can skip relayout of the list view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet known; the theme colour is fetched once and later supplies the theme
        // name in share text.
        if (defaultColor == -1) {
            defaultColor = ThemeHelper.getThemeColor(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            // A pendingItem in the bundle means a lookup was interrupted; it counts as restoring
            // track info, so the playlist is loaded with a zero maximum age below.
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastErrorHtml = savedInstanceState.getString(LAST_BAD7HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            // The last status line is shown again in the title view.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                showStatus(statusText);
            }

            // Menu and expansion flags come from the bundle here; on a fresh start they are
            // computed below.
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // -1 when the intent carries no track index, which leaves autoplay off.
            autoPlayTrack = activityIntent.getIntExtra(AUTOPLAY_TRACK, -1);

            activityIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Pending autoplay starts off; only the explicit index above can start playback on connect
        // or in refreshList.
        autoPlayPending = false;

        // When the manager is idle, the playlist is loaded or built now; while it is busy the
        // activity waits for its broadcast instead of starting a second request.
        if (!Audio269598_PlaylistManager.isLoadingOrExpanding(this)) {
            // Idle state, no loading or expanding, so start reloading
            // depending on playlist type
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio269598_track_types,
                    R.array.Audio269598_track_files);

            // Expandable lists show the refresh item and are loaded from the manager's saved file:
            // up to one day old normally, with a zero maximum age when track info is showing or
            // being restored.
            if (playlistExpandable) {
                needRefresh = true;

                // Reload immediately when restoring track info, otherwise
                // accept a playlist up to one day old
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built on the spot from four resource arrays, using the
                // same playlist id string as expandPlaylist, with source, modes and class name
                // filled in before build.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio269598/playlist_25";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio269598_track_files,
                        R.array.Audio269598_track_titles,
                        R.array.Audio269598_track_descriptions,
                        R.array.Audio269598_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                // Built synchronously, so refreshList can bind it at once and handle autoplay if
                // the service is already connected.
                playlist = resourceBuilder.build();

                // Populate list from new playlist
                refreshList();
            }
        } else {
            // A loading or expanding task in progress - wait for it
            if (savedInstanceState == null) {
                // On a fresh start the flags are derived from the resources; after recreation they
                // already came from the bundle.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio269598_track_types,
                        R.array.Audio269598_track_files);
            }

            // A running expansion shows the refresh spinner so its PLAYLIST_EXPANDED or error
            // broadcast can stop it.
            if (Audio269598_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Saved so onPause can compare it and tell a rotation from leaving the screen.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Stored so onPause can tell a rotation from leaving the activity
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 are the sound types passed by requestWritePermissionForSound;
            // grantResults is empty when the request was interrupted, which counts as a denial.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Try again, the user has just granted permission
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Try again, the user has just granted permission
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Try again, the user has just granted permission
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Other request codes belong to the parent class.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset request state vars
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted; whether the permission is now allowed decides the outcome.
        // When allowed, the pending request continues into the storage-permission step; when still
        // missing, the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestWritePermissionForSound(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each value must be written and read
     * under the same key.
     */
    private static final String LAST_BAD7HTML = "LastBad7Html";

    private static final String STATUS_TEXT = "StatusText";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private int toolbarColor;
    int defaultColor = -1;
    private int toolbarFlagsX = 0xDFFFFFFF;
    private int toolbarFlagsY = 0xDFFFFFFF;
    private String statusText;

    @Override
    protected void onToolbarSwatchReady(int bg, int text) {
        // A background of -1 means no colour was provided, and the previous toolbar colour stays.
        if (bg != -1) {
            toolbarColor = bg;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        // This activity isn't a detail activity
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code for the system settings screen, distinct from the permission request codes 1 to
     * 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Key of autoplay track index in the activity intent
    private static final String AUTOPLAY_TRACK =
            "AutoPlayTrack";

    /**
     * Intent extra names read in onCreate.
     */
    private static final String EXTRA_FROM_NOTIFICATION =
            "fromNotification";

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // With the service bound, Play pushes the activity's playlist to the service first,
            // then starts the service with the play action and the selected index, using 0 when
            // there is no playlist, and logs an analytics event.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Apply current playlist from Activity
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 1;

                    Intent i = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int pos = (playlist != null ? playlist.getCurrentIndex() : 0);

                    i.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", pos);

                    i.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(i);

                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269598");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves to the previous track itself;
                // otherwise only the local selection moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(i);
                } else {
                    // Choose previous item in the list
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
                // Choose next item in the list
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(i);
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
                Playlist.ShuffleMode newMode;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Get current repeat mode and set next option as
                // the new state
                switch (getRepeatMode()) {
                    // Each press advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving
                    // the mode and showing a toast with the new setting.
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    // Show track info
    boolean showingTrackInfo;

    // Expand playlist
    private void expandPlaylist() {

        // Starts the playlist manager's expand action. A playlist with no tracks added, carrying
        // this screen's id, modes and class name, is published through the manager's static field
        // before the intent is sent; the four resource array ids, the file name and the
        // save-after-expanding flag travel in the intent. The result comes back as
        // PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent expandIntent = new Intent("com.dranenix.voicesofmlbb.Audio269598.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269598_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio269598/playlist_25";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // Set the playlist to expand in the static field before
        // passing the intent
        Audio269598_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269598_track_files);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269598_track_titles);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269598_track_descriptions);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269598_track_types);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269598_playlist.json");
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner stays until the expanded or error broadcast reaches PlaylistManagerReceiver.
        startRefreshProgress();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its listeners; later calls only
        // swap the playlist it shows.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio269598));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position saved by onPause or the refresh menu item is reapplied after each
        // rebinding.
        restoreScrollPosition();

        // Check if we should play the current selection
        if (playlist != null && audioService != null) {
            // Autoplay needs both the playlist and the service, so it runs here only once the
            // service is connected. A requested track plays only when the player is stopped, or
            // paused on a different playlist; for example, index 3 while paused on this playlist
            // plays nothing, but the index is still cleared.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused()
                                && !playingThisPlaylist)) {
                    // Start the selected track if the player is stopped
                    // or paused on a different playlist
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending request there is nothing to start.
                if (!autoPlayPending) {
                    return;
                }

                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Begin playing from the first track, if the player is stopped
                // or paused on a different playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused()
                                && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins; loadRepeatPref falls back to OFF's name when nothing is
        // stored, so the playlist, service and default fallbacks below apply only when no
        // preferences object is returned.
        Playlist.RepeatMode repeatMode = loadRepeatPref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = DEFAULT_REPEAT_MODE;
                }
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // The result is DEFAULT_SHUFFLE_MODE, SEQUENTIAL, which is what built and loaded playlists
        // receive.
        Playlist.ShuffleMode shuffleMode = DEFAULT_SHUFFLE_MODE;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = DEFAULT_SHUFFLE_MODE;
                }
            }
        }

        return shuffleMode;
    }

    // Get repeat mode preference
    // (returns null if no preferences are available)
    private Playlist.RepeatMode loadRepeatPref() {

        SharedPreferences preferences =
                getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);

        Playlist.RepeatMode repeatMode = null;

        if (preferences != null) {
            // The stored text is an enum constant name written by setRepeatMode; valueOf throws
            // IllegalArgumentException for any other string.
            String repeatModeText = preferences.getString(KEY_REPEAT_MODE, DEFAULT_REPEAT_MODE.name());

            // Get repeat mode setting
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeText);
        }

        return repeatMode;
    }

    private void restoreScrollPosition() {

        // The scroll position is stored in this activity's preferences
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        // getPreferences is private to this activity class, so the scroll position is not shared
        // with other screens; with nothing stored the list starts at item 0.
        if (preferences != null) {
            // The default scroll position is item 0
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        // Save current scroll position
        if (layoutManager != null) {
            // The first completely visible row is saved; NO_POSITION (-1), as when no row is fully
            // visible, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is bound, a playlist exists, and the service's playlist is
        // the same playlist.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a radio reports PHONE_TYPE_NONE and gets false; if no TelephonyManager
        // is returned the device is treated as having telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the read-write mounted state counts; read-only media report MEDIA_MOUNTED_READ_ONLY
        // and fail this test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cachedFileExists(String localFile) {
        // Needs the cache service to turn the stored name into a path; a null or empty name, or an
        // unbound service, counts as missing.
        return cacheService != null
                && localFile != null
                && localFile.length() > 0
                && new File(cacheService.getLocalPath(localFile)).exists();
    }

    private String soundTypeName(int soundType) {
        int nameId;

        // Maps a RingtoneManager type to its display name for error toasts; any other type throws
        // IllegalArgumentException, so callers must pass one of the three types.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: "
                        + soundType);
            }
        }

        return getString(nameId);
    }

    private void setAsSound(int pos, int requestType) {
        // The checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and a phone radio when the target is the ringtone; each failure shows its own
        // toast. Passing all of them sends the item, the playlist folder and the type to
        // SetRingtoneService, which does the work.
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }

                if (item != null) {
                    // Live streams can't be set as a ringtone, notification sound,
                    // or alarm sound
                    if (item.type.isLiveStream()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(requestType)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() && requestType == RingtoneManager.TYPE_RINGTONE) {
                        // No phone so ringtone not allowed
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {

                        // Use the SetRingtone service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", requestType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage not present
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(requestType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int pos) {
        if (playlist != null) {
            // The playlist index is set before the service is told to play, so the playlist
            // carries the selection when it is handed over.
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter at the same position; without an adapter, item or
        // service nothing is started, though the playlist index has already moved.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(pos) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 1;

            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            // The service plays the track at this index of the playlist just handed to it.
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", pos);

            startService(intent);

            // Clear any pending title view references
            titleView = null;

            // Bind to AudioService
            if (!serviceBound) {
                // When not yet bound, the play intent doubles as the bind intent; playerConnection
                // then runs the usual connect logic.
                serviceStarting = true;

                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    protected void startRefreshProgress() {
        // With the menu built, the refresh item's action view is expanded to show progress;
        // otherwise the request is remembered in progressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    protected void stopRefreshProgress() {
        // Clears any deferred request as well, so a later menu build does not show the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dranenix.voicesofmlbb.Audio269598.PlaylistManager.action.SAVE", null,
                this, Audio269598_PlaylistManager.class);

        saveIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269598_playlist.json");

        // Set the playlist in the PlaylistManager before sending the save intent
        Audio269598_PlaylistManager.setCurrentPlaylist(playlist);

        // The playlist goes through the manager's static field, set just before the save intent is
        // sent; the file name matches the one loadPlaylist reads.
        startService(saveIntent);
    }

    private void showStatus(String status) {
        // Stored first so onSaveInstanceState keeps the text even when no title view is found.
        statusText = status;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private void showCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the argument "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result;

        switch (id) {
            // The info view is inflated once per dialog build and kept in trackInfoView, so
            // onPrepareDialog and onSaveInstanceState can reach its children. OK and cancel clear
            // showingTrackInfo so a later save does not bring the dialog back.
            case TRACK_INFO_DIALOG: {
                // View contents are filled in by onPrepareDialog
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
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
            case PROGRESS_DIALOG: {
                // Indeterminate because the lookup reports no progress; cancelling the dialog
                // aborts the lookup.
                ProgressDialog dialog = new ProgressDialog(this);

                result = dialog;

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled and cleared; removeDialog then
                        // discards the dialog so the next request builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            // Remove after clearing reference
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });

                break;
            }

            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {

                // Nothing is filled while showingTrackInfo is false. Each section below (artist,
                // album, year, stream status, description) gets its heading, divider and text
                // shown when the text is non-empty and set to GONE otherwise, so empty sections
                // take up no space.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View view;
                    TextView contentsText;

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineTop = trackInfoView.findViewById(R.id.artist_line);
                    contentsText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineTop != null) {
                            lineTop.setVisibility(View.VISIBLE);
                        }

                        if (contentsText != null) {
                            contentsText.setText(trackInfoArtist);
                            contentsText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineTop != null) {
                            lineTop.setVisibility(View.GONE);
                        }

                        if (contentsText != null) {
                            contentsText.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineTop = trackInfoView.findViewById(R.id.album_line);
                    contentsText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineTop != null) {
                            lineTop.setVisibility(View.VISIBLE);
                        }

                        if (contentsText != null) {
                            contentsText.setText(trackInfoAlbum);
                            contentsText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineTop != null) {
                            lineTop.setVisibility(View.GONE);
                        }

                        if (contentsText != null) {
                            contentsText.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineTop = trackInfoView.findViewById(R.id.year_line);
                    contentsText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineTop != null) {
                            lineTop.setVisibility(View.VISIBLE);
                        }

                        if (contentsText != null) {
                            contentsText.setText(trackInfoYear);
                            contentsText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineTop != null) {
                            lineTop.setVisibility(View.GONE);
                        }

                        if (contentsText != null) {
                            contentsText.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineTop = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentsText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineTop != null) {
                            lineTop.setVisibility(View.VISIBLE);
                        }

                        if (contentsText != null) {
                            contentsText.setText(trackInfoShoutcast);
                            contentsText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineTop != null) {
                            lineTop.setVisibility(View.GONE);
                        }

                        if (contentsText != null) {
                            contentsText.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineTop = trackInfoView.findViewById(R.id.description_line);
                    contentsText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (lineTop != null) {
                            lineTop.setVisibility(View.VISIBLE);
                        }

                        if (contentsText != null) {
                            contentsText.setText(trackInfoDescription);
                            contentsText.setVisibility(View.VISIBLE);

                            // Scroll to last location
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out; before layout the content has no height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (lineTop != null) {
                            lineTop.setVisibility(View.GONE);
                        }

                        if (contentsText != null) {
                            contentsText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case PROGRESS_DIALOG: {
                // Preparing the progress dialog is what starts a lookup, so every show of
                // PROGRESS_DIALOG, including one restored after recreation, starts a lookup for
                // pendingItem; with no pending item the dialog is just removed.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch stream status only when isNewError reports the uri as
                    // new; otherwise the info is shown at once with the empty result, which
                    // setTrackInfo treats as failure.
                    if (item.type.isLiveStream()) {
                        if (isNewError(item.uri)) {
                            // Get stream info
                            pendingItem = item;

                            StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoDownloadListener(this, item));
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        // Save item in case restored from background
                        pendingItem = item;

                        // Other items use a track-info callback; assets are read through a file
                        // descriptor, everything else is fetched from its uri.
                        TrackInfoCallback infoListener = new Audio269598TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                            infoTask = assetTask;
                            try {
                                String path = item.uri;
                                String albumFolder = playlist.folder;

                                // Prepend folder if it is set
                                String filename = albumFolder != null && !"".equals(albumFolder)
                                        ? albumFolder + "/" + path : path;

                                // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a
                                // null or empty folder opens the uri as given. openFd throws
                                // IOException for a missing asset or one stored compressed, and
                                // the catch then shows the info without details.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Remove 'getting track info' dialog
                                            removeDialog(PROGRESS_DIALOG);
                                            showTrackInfo(item, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(infoListener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Remove 'getting track info' dialog
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    // Called when a context menu is being created for an item
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the
        // item id carries the list position, which onContextItemSelected reads back; invalid
        // positions get no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    // Called when a context menu item is clicked
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every entry this activity adds stores the list position as its item id; -1 cannot be
        // mapped to a row, so it goes to the parent class.
        int position = item.getItemId();

        // If the item ID is -1, we cannot identify the
        // item on which the context menu was clicked.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id picks the action; groups without a case here go to the parent class.
        switch (item.getGroupId()) {
            case 6: {
                // Track info
                if (playlist != null) {
                    // Setting pendingItem before showDialog matters: onPrepareDialog reads it to
                    // start the lookup.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            }

            case 1: {
                // Set as ringtone
                if (ringtoneMenuEnabled) {
                    // System-settings permission is checked first and storage permission second;
                    // without the first, the settings request stores the pending action and
                    // resumes from onActivityResult.
                    if (canWriteSettings()) {
                        requestWritePermissionForSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2: {
                // Set as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionForSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3: {
                // Set as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermissionForSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            case 4: {
                // Share
                if (shareMenuEnabled) {
                    Intent share = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackTitle = describeTrack(audioItem);

                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to,
                                        ThemeHelper.getThemeName(this, defaultColor));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }

            case 11: {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Download-and-play: a PLAY intent for AudioService carrying the index,
                        // playlist id, manager prefix, title and a pending load intent is wrapped
                        // in a PendingIntent and handed to the cache download. Request codes come
                        // from IdGenerator, since PendingIntents with equal intents and the same
                        // request code are reused instead of created anew.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio269598_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        }

                        // The nested PendingIntent carries a load request for this screen's
                        // playlist file along with the play intent.
                        Intent loadIntent = Audio269598_PlaylistManager.createLoadIntent(this,
                                "Audio269598_playlist.json");
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is sent as a command intent to AudioCacheService with the
                            // autoplay flag and intent as extras.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            sendAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio269598");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Plain download uses the bound service when present, or a command intent
                        // with autoplay off.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancel download
                if (playlist != null && cacheService != null) {
                    // Cancelling needs the bound service; without it the selection does nothing.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            // Groups 14 and 15 both play the row's track and log a play event.
            case 15: {
                playTrack(position);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269598");
                break;
            }

            case 16: {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; otherwise they do nothing.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent pause = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pause);
                }
                break;
            }

            case 17: {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                }
                break;
            }

            case 18: {
                // Reset playback position
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // On the current track the player seeks to 0 and the stored progress is
                    // cleared; on any other row only the stored progress in the cache service is
                    // cleared. The rows are redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(position), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        // Refresh item in list view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // Delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Send a delete command if the cache service isn't bound
                        if (cacheService == null) {
                            // Without a bound cache service the delete goes as a command intent;
                            // either way the item's uri identifies the cached file.
                            Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default: {
                // Propagate event
                return super.onContextItemSelected(item);
            }
        }

        // Reached only for handled groups, which reports the selection as consumed.
        return true;
    }

    // Called when a list item is clicked
    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, do not map to a row.
        if (position < 0) {
            return;
        }

        playTrack(position);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269598");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(
                R.menu.soundboard_list_options_menu, menu);

        // The share item shows as a toolbar icon only when shareActionEnabled is true; otherwise
        // it is removed from the menu.
        if (shareActionEnabled) {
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

        // The refresh item is kept only when needRefresh is set; a progress request that came
        // before the menu existed is replayed now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Use superclass method to hide or remove menu items
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Playback is stopped on destruction unless the activity is being recreated for a
        // configuration change; a running info lookup is cancelled, and the service reference is
        // dropped.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This entry only answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {

                // Save current scroll position
                saveScrollPosition();

                // The scroll position is saved first, so refreshList can restore it when the
                // expanded playlist arrives.
                expandPlaylist();

                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269598");
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                // Repeat entries need a playlist; without one they report unhandled and go to the
                // parent class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.share: {

                // Share current item
                String trackTitle = "";

                // While the service is active, the share text uses its now-playing text, skipping
                // the no_track string, and appends the uri of a remote track; otherwise the
                // selected playlist item is described. If both leave the text empty, the theme
                // name goes into the listening_to sentence.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }

                    // Add item URL if a remote track
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }

                        trackTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share selected item, even if not playing
                    trackTitle = describeTrack(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            ThemeHelper.getThemeName(this, defaultColor));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(share);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        // The parent class sees the item only when this switch did not handle it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        // Playback is stopped here unless the display rotation differs from the one seen in
        // onCreate. For example, starting at rotation 0 and going home keeps rotation 0, so
        // playback stops; turning the device to rotation 1 means this pause belongs to a rotation
        // and playback continues.
        super.onPause();

        // Stop playback unless the activity is only being rotated
        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();

                if (displayRotation == rotation) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                }
            }
        }

        // Save current scroll position
        saveScrollPosition();

        // Cleared here so a flag set for one configuration change does not carry over to later
        // pauses of this instance.
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set checked item for repeat menu settings
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {

                // The checked submenu entry follows getRepeatMode, with the repeat-off entry for
                // OFF and any unlisted value.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;

                switch (repeatMode) {

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem item = repeatModeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload on return: an EXPANDED status expands again and a SAVED
        // status reloads the file with a one-day maximum age; other statuses leave the list as it
        // is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio269598_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Runs when the activity is being recreated for a configuration change, before onDestroy,
        // so onDestroy leaves playback running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle b) {

        super.onSaveInstanceState(b);

        // Save pending item if set
        if (pendingItem != null) {
            // pendingItem is saved only when set, so otherwise onCreate reads null and no lookup
            // restarts.
            b.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        b.putString(LAST_BAD7HTML, lastErrorHtml);

        b.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // Store track info dialog scrollview position, if showing
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live view only while the dialog is showing;
            // otherwise no offset is written.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                b.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        // Store track info
        b.putString(TRACK_INFO_TITLE, trackInfoTitle);
        b.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        b.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        b.putString(TRACK_INFO_YEAR, trackInfoYear);
        b.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        b.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Store options menu actionbar state
        b.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        // Saved so the recreated activity rebuilds the options menu in the same state.
        b.putBoolean(NEED_REFRESH_ACTION, needRefresh);

        // Store expandable state
        b.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        b.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the soundboard audio service
        if (!serviceBound && !serviceStarting) {
            // The bind goes to SoundboardService with a start action; playerConnection receives it
            // as an AudioService.
            serviceStarting = true;

            Intent bindIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null,
                    this, SoundboardService.class);
            bindIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start and removed in onStop, so only a visible
        // activity reacts to broadcasts.
        if (audioReceiver == null) {
            // Create and register the player broadcast receiver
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
            // Create and register the ringtone broadcast receiver
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create and register the playlist manager receiver
        if (playlistReceiver == null) {
            // Listens for every result action of this screen's playlist manager.
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269598.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269598.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269598.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding, since an expansion saves its own result.
        if (playlistExpandable && !Audio269598_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the cache scan stops it between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from AudioService
        if (serviceBound) {
            // Unbinding lets the service stop if it was only bound and never started; both flags
            // are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Views are dropped so the lazy lookups find them again after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Fallback modes used when no preference, playlist or service supplies one.
     */
    private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;
    private static final Playlist.ShuffleMode DEFAULT_SHUFFLE_MODE = Playlist.ShuffleMode.SEQUENTIAL;

    @Override
    protected void onUserLeaveHint() {

        // Preserve running service through rotations, but stop it when
        // the user leaves the activity
        if (audioService != null
                && !retainingInstance && audioService.isPlaying()) {

            // onUserLeaveHint runs when the user sends the app to the background, such as by
            // pressing Home, so playback stops then unless a configuration change is retaining the
            // instance.
            Intent stop = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(stop);
        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void applyTrackInfo() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void updateTrackInfoState() {
        trackInfoScrollY = 0;
    }

}
