/*
 * Shows a fixed list of audio tracks in a RecyclerView and drives playback through a bound audio
 * service, with a cache service for downloads. A playlist either comes straight from resource
 * arrays in onCreate, or from a separate playlist manager service that is asked by intent to load,
 * expand or save it and replies by local broadcast to PlaylistManagerReceiver; a loaded or
 * expanded playlist then replaces the field and is synchronised with the service. Row clicks and
 * long-press context menus from the adapter start, pause, download or share tracks, or set one as
 * ringtone, notification or alarm sound after a write-settings and storage permission round trip
 * kept in pendingRequestCode and pendingTrackIndex. onStart binds the service and registers
 * receivers, onStop undoes both, and the track-info dialog's text lives in fields that survive
 * recreation through the instance-state bundle.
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
 * The adapter reports row taps to onItemClick and long presses to onCreateItemContextMenu, and the
 * same object is passed as the click listener used by onClick, so every list interaction ends up
 * in one of those three methods on this activity.
 */
public class Audio269612 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * The action and broadcast strings below are built from this prefix; the filter registered in
     * onStart matches only these exact strings, so a playlist broadcast sent under any other name
     * never reaches PlaylistManagerReceiver.
     */
    private static final String ACTION_NAMESPACE = "com.dranenix.voicesofmlbb.Audio269612";
    private static final String SAVE_PLAYLIST_ACTION = ACTION_NAMESPACE + ".PlaylistManager.action.SAVE";
    private static final String LOAD_PLAYLIST_ACTION = ACTION_NAMESPACE + ".PlaylistManager.action.LOAD";
    private static final String PLAYLIST_LOADED_BROADCAST = ACTION_NAMESPACE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_NAMESPACE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = ACTION_NAMESPACE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_NAMESPACE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_BROADCAST = ACTION_NAMESPACE + ".PlaylistManager.broadcast.ERROR";
    /**
     * Key under which every load, save and expand intent carries the playlist file name; it uses a
     * shorter prefix than the action strings above, so the two must not be unified without
     * changing the receiving service too.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";
    /**
     * The one file this activity's playlist is loaded from and saved to; passed with each load,
     * save and expand intent and to createLoadIntent for the cache-then-play menu action.
     */
    private static final String PLAYLIST_FILENAME = "Audio269612_playlist.json";
    /**
     * Id given to every playlist this activity builds, in expandPlaylist and in onCreate, so
     * isSamePlaylist checks against the service's playlist can recognise it later.
     */
    private static final String PLAYLIST_ID = "Audio269612/playlist_39";
    /**
     * Shared preferences file that holds the repeat mode under REPEAT_MODE_PREF; scroll position
     * is stored elsewhere, in the activity-private file from getPreferences.
     */
    private static final String PREFERENCES_NAME = "com.dranenix.voicesofmlbb.SoundBoardActivity";
    private static final String PRODUCT_ID = "material";
    /**
     * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
     * each, and any other id goes to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int MENU_ID_REFRESH = R.id.refresh;
    /**
     * The values 1, 2 and 3 serve twice: as request codes to requestPermissions, checked again in
     * onRequestPermissionsResult, and as context-menu group ids, so a menu group can be handed
     * straight to setAudioWithPermission as its request code.
     */
    private static final int PERMISSION_REQUESTS_FIRST = 1;
    private static final int PERMISSION_REQUEST_RINGTONE = PERMISSION_REQUESTS_FIRST;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = PERMISSION_REQUESTS_FIRST + 1;
    private static final int PERMISSION_REQUEST_ALARM = PERMISSION_REQUESTS_FIRST + 2;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending ringtone action once the user returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * The trackInfo fields hold the text shown in the track-info dialog; they are filled before
     * showDialog, saved and restored with the instance state, and any null or empty one makes
     * onPrepareDialog hide that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle; kept even when the title view is missing so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;

    /**
     * Created lazily by setRepeatMode and reused afterwards, with only its text replaced on each
     * call.
     */
    private Toast statusToast = null;

    private LocalBroadcastManager broadcastManager;

    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioServiceBound is set when the connection arrives; bindRequested is set as soon as
     * bindService is called, so a second onStart before the connection lands does not bind again;
     * onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;

    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags gate both which context-menu items are added and whether the matching action
     * runs when one is chosen; share is off, so its menu item is never added and case 4 in
     * onContextItemSelected does nothing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean shareVisible = false;
    private boolean timeVisible = false;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Each run applies the current flag to the time view and then flips it, so successive runs
     * alternate between shown and hidden; nothing happens until the time view has been looked up.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    private CacheSyncTask cacheSyncTask;
    private final Handler handler = new Handler();
    /**
     * Copies the service position into the seek bar and time label; a position of -1 shows "0:00".
     * It reposts itself one second later only while the service is playing, so the loop ends by
     * itself when playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private View trackInfoView;
    int trackInfoScrollY;

    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track URI by isNewBadHtml; saved and restored under the key
     * "LastBad7Html", which must stay the same in both places.
     */
    volatile String lastBadHtml;

    protected RecyclerView recyclerView;

    /**
     * Display rotation captured at the end of onCreate; onPause compares the current rotation with
     * it to decide whether to stop playback.
     */
    private int initialRotation = -1;

    /**
     * Whether the refresh action stays in the options menu; saved and restored with the instance
     * state.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is wanted before the menu item exists; onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Track to start automatically, from the "AutoPlayTrack" intent extra; -1 means none, and the
     * value is reset after one use in onServiceConnected or refreshAdapter.
     */
    private int autoPlayTrackIndex = -1;
    private MenuItem refreshMenuItem;

    int themeColor = -1;

    private static boolean firstLaunch = true;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause; onUserLeaveHint
     * and onDestroy skip stopping playback while it is set.
     */
    private boolean retainingInstance;

    /**
     * Track and request code of a ringtone-type action waiting on a permission dialog or the
     * settings screen; -1 in either means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    private int pendingRequestCode = -1;

    /**
     * True while the track-info dialog is meant to be open; the dialog's OK and cancel handlers
     * clear it, and it is saved so the dialog reopens after recreation.
     */
    boolean showingTrackInfo;
    private PlaylistHolder cacheReadyListener;

    private int lastSeekPosition = -536870913;
    private int lastSeekOffset = -536870913;

    /**
     * Static, so one checker is shared by every instance of this activity; used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;

    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reconciles each playlist item's cache record with the files on disk and, when the audio
     * service is known, with its live playback state; runs off the main thread and reports through
     * its Boolean result whether any record changed. The activity field must be set before
     * execute, because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio269612 activity;

        /**
         * Reads activity fields from the background thread; it returns false at once when the
         * playlist or the cache service is missing.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean enabled = CachePreferences.isCacheEnabled();
                boolean downloadsEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is playing some other playlist, the current track becomes
                    // AudioItem.empty, so no item in this playlist is treated as the one playing.
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; index++) {
                        // Cancellation is checked before each item, so a cancelled task stops
                        // early and returns whatever changes it made so far.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        final String itemUri = item.uri;
                        final boolean currentItem = item.isSameAs(currentTrack);

                        if (activity.cacheService.isInCache(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                            // A record flagged downloaded is kept only when caching is enabled and
                            // its file still exists; for example with caching turned off, remapped
                            // is false and the flag is cleared even though the file may still be
                            // on disk.
                            if (cacheItem.downloaded) {
                                boolean remapped = enabled && activity.isCacheFileAvailable(cacheItem.fileName);

                                if (!remapped) {
                                    // blow away the stored cache info as the cache doesn't exist now
                                    activity.cacheService.markDownloaded(itemUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean remapped = enabled && activity.isCacheFileAvailable(cacheItem.fileName);

                                if (remapped) {
                                    activity.cacheService.markDownloaded(itemUri, true);
                                }
                                else {
                                    // blow away the stored cache info as the cache doesn't exist now
                                    activity.cacheService.setCacheStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            boolean queued = state == CacheItem.CacheState.QUEUED;
                            boolean started = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;

                            // Queued items are pushed to the cache service only when auto-download
                            // is enabled, and never for live streams or items that are not
                            // cacheable.
                            if (downloadsEnabled && queued) {
                                // Tell the service to download files it is going to cache
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if (started && !(currentPlaylist && currentItem)) {
                                activity.cacheService.setCacheStatus(itemUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's state is rewritten from the service: playing and
                        // streaming gives STREAMING, playing from a local source gives PLAYING,
                        // paused gives PAUSED, and a stopped service leaves the stored state
                        // unchanged through the continue below.
                        if (currentPlaylist && currentItem) {
                            // Remap the playback state of the current track
                            CacheItem.CacheState currentTrackState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    currentTrackState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    currentTrackState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                currentTrackState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                // the service is stopped
                                continue;
                            }
                            activity.cacheService.setCacheStatus(itemUri, currentTrackState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Audio service not ready, just blow away any invalid cache mappings
                    int itemCount = activity.playlist.size();
                    // This loop repeats only the downloaded-flag checks from the branch above;
                    // without a service there is no playback state to copy.
                    for (int index = 0; index < itemCount; index++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        if (activity.cacheService.isInCache(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                            if (cacheItem.downloaded) {
                                boolean remapped = enabled && activity.isCacheFileAvailable(cacheItem.fileName);

                                if (!remapped) {
                                    // blow away the stored cache info as the cache doesn't exist now
                                    activity.cacheService.markDownloaded(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean remapped = enabled && activity.isCacheFileAvailable(cacheItem.fileName);

                                if (remapped) {
                                    activity.cacheService.markDownloaded(itemUri, true);
                                } else {
                                    // blow away the stored cache info as the cache doesn't exist now
                                    activity.cacheService.setCacheStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService sharedCacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The result is the boxed Boolean from doInBackground; the adapter is refreshed only
            // when the task was not cancelled, something changed and the list still exists.
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    // Utility methods
    // ------------------------------------------------------------------------

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" with only the non-empty parts and appends the URI
        // for remote items; for example title "Roar", album "Best", artist "Hero" and no year
        // gives "Roar (Best, Hero)". With no title the URI alone is used, and the result is always
        // passed through R.string.listening_to, even when the text is empty.
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String add = " (";
                    if (hasAlbum) {
                        title += add;
                        add = ", ";
                        title += album;
                        if (hasArtist) {
                            title += add;
                            title += artist;
                        }
                        if (hasYear) {
                            title += add;
                            title += year;
                        }
                    }
                    else if (hasArtist) {
                        title += add;
                        add = ", ";
                        title += artist;
                        if (hasYear) {
                            title += add;
                            title += year;
                        }
                    }
                    else if (hasYear) {
                        title += add;
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackText = title;
            }
            else {
                String u = item.uri;
                if (u != null && u.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Records the request first so that the permission callbacks can resume it later. Without
     * storage permission it shows a rationale dialog or asks directly and returns, leaving
     * onRequestPermissionsResult to continue; with permission it runs the action now and clears
     * the pending state.
     */
    private void setAudioWithPermission(int id, int trackIndex) {
        pendingRequestCode = id;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the id parameter because this
                                // listener runs later, when only the stored request is still
                                // available.
                                ActivityCompat.requestPermissions(Audio269612.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Cancel and any other button drop the pending request so a later
                            // permission result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), confirmListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, id);
            }
            return;
        }
        // Only the three request codes map to a ringtone type; any other id does nothing but still
        // clears the pending state.
        switch (id) {
            case PERMISSION_REQUEST_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved file, passing the maximum accepted age
     * in milliseconds; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(LOAD_PLAYLIST_ACTION, null, this, Audio269612_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the lookup state at once, then posts the dialog change to the handler so the dialogs
     * are handled on the thread that created it. A null or empty result gives the item title only;
     * otherwise a non-empty song title is added after two line breaks, for example "Radio" and
     * "Tune" give "Radio", a blank line, then "Tune", followed by a listener-statistics block.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            Runnable r = new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String br = System.getProperty("line.separator");
                        String string1 = result.getSongTitle();
                        trackInfoTitle = string1.length() > 0 ? item.title + br + br + result.getSongTitle() : item.title;
                        trackInfoShoutcast = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + br +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // A stream lookup has no artist, album or year, so these are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            };
            handler.post(r);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value it receives;
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener);
        AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    private boolean isNewBadHtml(String html) {
        // True for any non-null value that differs from lastBadHtml; while lastBadHtml is null
        // every non-null value counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCacheFileAvailable(String cacheFile) {
        // Needs a bound cache service and a non-empty file name, then checks that the file at the
        // service's local path exists.
        return cacheService != null && cacheFile != null && cacheFile.length() > 0
                && new File(cacheService.getLocalPath(cacheFile)).exists();
    }

    /**
     * Applies the mode to the service and to the in-memory playlist, then stores the enum name so
     * getRepeatMode and later playlists pick it up. The toast appears only for a non-empty
     * message, so the options-menu items, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // getRepeatMode call reads it.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(toastMessage);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Records the request and, on OK, opens the system write-settings screen for this package;
     * onActivityResult receives the return under REQUEST_WRITE_SETTINGS and resumes through
     * setAudioWithPermission if the permission was granted.
     */
    private void requestWriteSettingsPermission(int id, int trackIndex) {
        pendingRequestCode = id;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view lookup so the text survives recreation even if the
        // view cannot be found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up once and cached; onStop does not clear this cache, unlike the
        // title view and the seek bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then asks the service to play that index. Nothing is sent unless
     * the adapter returns an item for the index and the service reference exists. The title view
     * cache is reset so the next setTrackTitle looks it up again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView must already be set up by onCreate; before the first refreshAdapter the
        // adapter is null and the track is not played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                trackTitleView = null;
                // The reference can outlive the binding, because onServiceDisconnected clears only
                // the flag, so the play intent is also used to bind again.
                if (!audioServiceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, not a live stream,
     * and a phone radio when the type is ringtone; each failure shows a long toast and stops. For
     * example on a device with no phone, choosing ringtone is refused while notification and alarm
     * still go ahead. Otherwise the item, folder and type go to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                final boolean isLiveStream = item.type.isLiveStream();
                if (isLiveStream) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }
                if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resid;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resid);
    }

    private static String getAnalyticsEventName() {
        // Lower-cases "Soundboard" and appends "_event", giving "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell with this activity's id, modes and class name and places it
     * in the manager's static slot, then starts the expand action with the ids of the four
     * resource arrays. The intent asks for a save after expanding, and the refresh animation keeps
     * running until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final String EXPAND_PLAYLIST_ACTION = ACTION_NAMESPACE + ".PlaylistManager.action.EXPAND";

        Intent expandIntent = new Intent(EXPAND_PLAYLIST_ACTION, null, getApplicationContext(), Audio269612_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.MANUAL;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.className = getClass().getName();
        // Set before startService so the shell is already in place when the service handles the
        // expand intent.
        Audio269612_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269612_track_files);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269612_track_titles);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269612_track_descriptions);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269612_track_types);

        expandIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time, with this activity as item, context-menu and click
     * listener, and afterwards only swaps in the current playlist. It then runs any one-shot
     * autoplay; with autoPlayTrackIndex 3 and the service paused on this same playlist, nothing
     * plays but the index is still reset to -1, so autoplay is attempted at most once.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio269612
            ));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll position is restored from preferences after each adapter update, so reloading the
        // list keeps the position saved by saveScrollPosition.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean currentPlaylist;
            if (autoPlayTrackIndex >= 0) {
                currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Brings a newly loaded playlist in line with what the service is playing, then hands it to
     * the service. If the service is on a different playlist it returns without touching the
     * service; if the service has no playlist the new one is simply installed.
     */
    private void syncServicePlaylist(Playlist current) {
        if (audioService != null && current != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign playlist = current before calling, so this compares the service's
                // playlist with the new one; only when they differ is the current index worked out
                // again.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(current)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item agrees with the
                    // service's current item; otherwise the current item is looked up in the new
                    // playlist, first as an item and then by URI, and -1 results if neither
                    // matches.
                    if (playlistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = current.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = current.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            playlistIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's cursor as it
                    // was.
                    if (current.isValidIndex(playlistIndex)) {
                        current.setCurrentIndex(playlistIndex);
                    }
                }
                // Playback state is copied from the service whichever branch was taken above.
                current.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(current);
            audioService.playerType = 1;
        }
    }

    /**
     * The stored preference wins; because loadSavedRepeatMode defaults to OFF when the key is
     * missing, the playlist and service fallbacks are reached only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = Audio269612.this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Shuffle mode is not stored in preferences; the value returned here is the SEQUENTIAL set on
     * the first line, and both playlist builders and the shuffle indicator read it.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the stored enum name with OFF as the default; a stored string that is not a RepeatMode
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String enumName = sharedPreferences.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(enumName);
        }
        return repeatMode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0, and scrolls the
     * list there; without a layout manager nothing moves.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int firstVisibleItem = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible; called from onPause
     * and before a manual refresh so the list can return to the same place.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist; prev, next and the service receiver depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API level 23 writing system settings needs a user grant that Settings.System.canWrite
     * reports; earlier versions have no such gate, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE makes this
     * false, which hides and blocks the ringtone action.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager phoneService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean phoneAvailable = (phoneService == null || TelephonyManager.PHONE_TYPE_NONE != phoneService.getPhoneType());
        return phoneAvailable;
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(storageState));
    }

    /**
     * Expanding the refresh item's action view is the animation; when the menu is not built yet
     * the request is remembered in startProgressWhenReady and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu built later does not start an animation that
     * was already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Places the current playlist in the manager's static slot and then starts the save action;
     * the PLAYLIST_SAVED reply causes no action in PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(Audio269612.SAVE_PLAYLIST_ACTION, null, Audio269612.this,
                Audio269612_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio269612_PlaylistManager.setCurrentPlaylist(playlist);
        Audio269612.this.startService(saveIntent);
    }

    // ------------------------------------------------------------------------
    // Nested classes
    // ------------------------------------------------------------------------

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
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the field and
     * is synced with the service, a missing one triggers an expand, and an ERROR_EXPANDING status
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String statusText = null;
            String action = intent.getAction();

            if (PLAYLIST_LOADED_BROADCAST.equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one; the service gets the new playlist only if it had none or was
                // on this one, leaving another playlist that is playing untouched.
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap and applied to the new playlist, so the stored
                // repeat mode wins over whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = Audio269612.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio269612.this.getShuffleMode();
                Playlist current = Audio269612_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Only the load path saves here; the expand intent already asked for a save
                    // after expanding.
                    Audio269612.this.savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_BROADCAST.equals(action)) {
                // When the manager reports that the playlist was not loaded, it is rebuilt by
                // expanding from the resource arrays.
                Audio269612.this.expandPlaylist();
            } else if (PLAYLIST_EXPANDED_BROADCAST.equals(action)) {
                boolean updateServicePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Audio269612.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio269612.this.getShuffleMode();
                Playlist current = Audio269612_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The animation stops even when the manager had no playlist to hand back.
                stopRefreshAnimation();
            } else if (PLAYLIST_SAVED_BROADCAST.equals(action)) {
            }
            else if (PLAYLIST_ERROR_BROADCAST.equals(action)) {
                statusText = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a string that is not a PlaylistStatus name; of the valid
                    // ones only ERROR_EXPANDING causes any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the audio service's broadcasts to this screen, but only while the service is playing
     * this activity's playlist; broadcasts about any other playlist are dropped at the first
     * check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // A state change repaints every row so each row's play state matches the service;
                // recyclerView must exist, which onCreate guarantees.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up again after onStop cleared it, and its maximum is
                // reset from the service duration on each position update before the new position
                // is applied.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                // A null message leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Whichever side has a playlist wins: an empty service is given this activity's playlist, and
     * a service already holding the same playlist is adopted, so the adapter and the service share
     * one playlist object. Autoplay then runs unconditionally, unlike in refreshAdapter; if the
     * playlist is still loading, autoplay stays pending for refreshAdapter.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy sets
            // it to null.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is pointed at the shared "audio_cache.dat" file before mergeAndDelete is
            // called with this activity's own cache file name, so that order must be kept.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio269612_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clearing the listener here means nothing keeps waiting on a service that has gone
            // away.
            cacheReadyListener = null;
        }
    };

    // ------------------------------------------------------------------------
    // Overridden methods
    // ------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269612_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The classes accepted as parents come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * recyclerView and layoutManager are created before any code that calls refreshAdapter or
     * restoreScrollPosition, since both use them. The playlist then comes either from the manager
     * or, for playlists that cannot expand, straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269612_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // The dialog is reopened after recreation when it was showing or when a lookup was still
        // pending; the keys read below must match those written in onSaveInstanceState.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = showTrackInfo || (pendingTrackInfoItem != null);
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 is the default, meaning no track is started automatically; any other value is
            // consumed once the service or the playlist becomes ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // A load already running in the manager, for example one started before a rotation, is not
        // started again; only the menu flags and the animation are restored.
        if (!Audio269612_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269612_track_types, R.array.Audio269612_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is used when the track-info dialog is being restored;
                // otherwise 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day.
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0L : 86400000L);
            }
            else {
                // Playlists that cannot expand are built in place from the four resource arrays,
                // with no round trip to the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                expander = expander.addTracks(this, R.array.Audio269612_track_files, R.array.Audio269612_track_titles, R.array.Audio269612_track_descriptions,
                        R.array.Audio269612_track_types);

                expander.source = Playlist.PlaylistSource.MANUAL;

                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // After recreation these flags already came from the bundle; only a fresh start works
            // them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269612_track_types, R.array.Audio269612_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio269612_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // The rotation is recorded last, so onPause has a reference value to compare against.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * The track-info view is kept in trackInfoView because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset; OK and cancel both clear showingTrackInfo so
     * the dialog is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels any running lookup and removes the
                // dialog, so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * The share action is forced into the toolbar when shareVisible is set and removed otherwise;
     * the refresh item is kept only when needRefreshAction is set, and a remembered animation is
     * started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(MENU_ID_REFRESH);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(MENU_ID_REFRESH);
        }

        // The superclass overload receives the inflater and the menu with true; its result is what
        // this method returns.
        result = super.onCreateOptionsMenu(menuInflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same layout that onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Unhandled items fall through to the superclass. Repeat items do nothing until a playlist
     * exists, and refresh saves the scroll position before starting an expand so the list returns
     * to the same place.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case MENU_ID_REFRESH:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269612");
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";

                // Prefers the service's now-playing text, ignoring the no_track placeholder, and
                // appends the URI for a remote item; for example "Song" from a remote stream at u
                // gives the listening_to text for "Song", then a space, then u.
                if (audioService != null && audioService.isActive()) {
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0
                            && !playingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, playingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // An empty result falls back to the theme name inside the listening_to text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                // The stop intent is sent only if a service reference exists, but the item counts
                // as handled either way.
                if (audioService != null) {
                    Intent launchIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(launchIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled |= super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * For the info dialog it fills the views from the trackInfo fields; for the progress dialog it
     * starts the lookup that will later fill those fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Views are filled only while the dialog is meant to be shown and the view exists;
            // otherwise they keep their previous content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View viewIndicator;
                View viewLine;
                final ScrollView scrollView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section shows or hides its heading, divider line and text together, based
                // only on whether its field is non-empty; the same pattern repeats for album,
                // year, stream status and description.
                viewIndicator = trackInfoView.findViewById(R.id.artist_heading);
                viewLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (viewIndicator != null) {
                        viewIndicator.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewIndicator != null) {
                        viewIndicator.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewIndicator = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (viewIndicator != null) {
                        viewIndicator.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewIndicator != null) {
                        viewIndicator.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewIndicator = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (viewIndicator != null) {
                        viewIndicator.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewIndicator != null) {
                        viewIndicator.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewIndicator = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (viewIndicator != null) {
                        viewIndicator.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewIndicator != null) {
                        viewIndicator.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                viewIndicator = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (viewIndicator != null) {
                        viewIndicator.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the ScrollView has laid out
                            // its new text; scrolling before layout would leave the dialog at the
                            // top.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewIndicator != null) {
                        viewIndicator.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A live stream is looked up only while isNewBadHtml is true for its URI; otherwise
            // the dialog opens right away with an empty result.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Downloader.DownloadListener listener = new Audio269612DownloadListener(this, item);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    final boolean isAsset = item.isAsset();
                    // The callback fills the fields, with blanks when no metadata came back, and
                    // posts the switch from the progress dialog to the info dialog through the
                    // handler.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        public void onTrackInfo(TrackInfo metaData) {
                            trackInfoTitle = item.title;
                            if (metaData != null) {
                                trackInfoArtist = metaData.artist;
                                trackInfoAlbum = metaData.album;
                                trackInfoYear = metaData.year;
                            }
                            else {
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showingTrackInfo = true;
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (isAsset) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            // A non-empty folder is prefixed, so folder "sounds" and URI "a.mp3"
                            // open "sounds/a.mp3"; an empty or missing folder leaves the URI as it
                            // is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws IOException for an asset that is missing or cannot be
                            // opened as a file descriptor; the catch clears the lookup and removes
                            // the progress dialog.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item the progress dialog is removed again, through a posted
                // runnable rather than inside this callback.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ticks the repeat submenu entry for the current mode, with OFF as the default when the mode
     * is neither ONE_TRACK nor ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;
        int selected;
        MenuItem item;

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModeSubMenu = item.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                selected = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selected = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selected = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatModeSubMenu.findItem(selected);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Items from onCreateItemContextMenu carry the action in their group id and the track index in
     * their item id, so both are read here. An id of -1 and unknown groups go to the superclass;
     * every handled group returns true even when its action could not run.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog; onPrepareDialog reads pendingTrackInfoItem and starts
        // the actual lookup.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                final AudioItem item2 = playlist.getItem(id);
                if (item2 != null) {
                    pendingTrackInfoItem = item2;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {

            case PERMISSION_REQUEST_RINGTONE: {
                if (ringtoneEnabled) {
                    // On API level 23 and later without write-settings access, the user is first
                    // sent to the settings screen; onActivityResult then resumes at
                    // setAudioWithPermission.
                    if (canWriteSettings()) {
                        setAudioWithPermission(PERMISSION_REQUEST_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
                    }
                }
            }
            break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, id);
                    }
                }
            }
            break;

            case PERMISSION_REQUEST_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(PERMISSION_REQUEST_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, id);
                    }
                }
            }
            break;

            case 4: {
                // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            String shareText = buildNowPlayingText(item2);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;

            // Downloads the track into the cache and hands the cache service a PendingIntent that
            // later asks AudioService to play it. Each PendingIntent gets a fresh request code
            // from IdGenerator, because PendingIntents that differ only in extras would otherwise
            // match and replace one another.
            case 11: {
                // Download into the cache and play when ready
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String trackTitle = item2.title;
                        Intent playPendingIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                        playPendingIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", id);
                        playPendingIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            playPendingIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
                        }
                        playPendingIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio269612_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playPendingIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", trackTitle);
                        }

                        // The play request carries its own PendingIntent to reload this playlist
                        // file, so the service can get the playlist back even if this activity is
                        // gone by then.
                        Intent playlistLoadIntent = Audio269612_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playPendingIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));

                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, playPendingIntent, 0);
                        if (autoplayPendingIntent != null) {
                            // With a bound cache service the download starts directly; otherwise
                            // the same request is sent as a DOWNLOAD intent carrying the autoplay
                            // extras.
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri, false, true, autoplayPendingIntent);
                            }
                            else {
                                Intent startIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item2.uri);
                                startIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(startIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio269612");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Downloads without autoplay, through the bound service when there is one and by
            // intent otherwise; live streams and items that are not cacheable are skipped.
            case 12: {
                // Download into the cache
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadService = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadService.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item2.uri);
                            downloadService.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(downloadService);
                        }
                        else {
                            cacheService.download(item2.uri);
                        }
                    }
                }
            }
            break;

            // Cancelling needs a bound cache service; without one the choice has no effect.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
            }
            break;

            // Groups 14 and 15 both just play the track and log the event.
            case 14:
            case 15: {
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269612");
            }
            break;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
            }
            break;

            case 17: {
                if (audioService != null && playlist != null) {
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
            break;

            // Rewinding the playing track seeks the service to 0 and resets its cache progress;
            // for any other row only the cache progress is reset, which needs the cache service.
            // The rows are repainted only if something was rewound.
            case 18: {
                boolean rewound = false;
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(id), 0);
                        }
                        rewound = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getUri(id), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the cached copy, through the bound service when there is one and by DELETE
            // intent otherwise.
            case 19: {
                // Delete from the cache
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        if (cacheService == null) {
                            Intent deleteService = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteService.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item2.uri);
                            startService(deleteService);
                        }
                        else {
                            cacheService.deleteCache(item2.uri);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Prev and next go to the service only when it is playing this playlist; otherwise they just
     * move the playlist cursor and repaint the rows, without starting playback. Play uses the
     * playlist's current index, and 0 when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        int viewId;

        if (v != null) {
            viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(startIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269612");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null,  this, audioService.getClass());
                    startService(startIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap advances the mode one step, OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF, and toasts the new setting.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                        break;
                    case ONE_TRACK:
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                        break;
                    case ALL_TRACKS:
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                        break;
                }
            }
        }
    }

    /**
     * The group id is the action's request code and the item id is the row, so
     * onContextItemSelected can recover both; for example a long press on row 5 then choosing
     * notification sound arrives as group 2, id 5. Invalid positions get no items at all, and
     * ringtone is offered only when a phone is present.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) { // Long press to bring context menu
        boolean isValidLocation = playlist != null && playlist.isValidIndex(position);
        if (isValidLocation) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneAvailable()) {
                contextMenu.add(PERMISSION_REQUEST_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(PERMISSION_REQUEST_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(PERMISSION_REQUEST_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) { // Click for playing a soundboard
        // Negative positions, such as the -1 of RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269612");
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
    protected void onToolbarSwatchReady(int backgroundColor, int swatchIndex) {
        // -1 means no colour was found, so the previous toolbar colour is kept.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    /**
     * Called after onStop and before onDestroy during a configuration change, so the flag is still
     * set when onDestroy decides whether to stop playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * The keys written here must match those read in onCreate. The scroll offset is taken from the
     * live view only while the dialog is shown; otherwise the key is left out and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Stops playback when the screen is paused with the same rotation as in onCreate; when the
     * rotation differs, for example 0 at creation and 1 now, the stop is skipped and playback
     * continues. The flag is cleared afterwards, so only a retain that follows this pause protects
     * playback.
     */
    @Override
    public void onPause() {
        super.onPause();
        boolean lastTrackPlaying = audioService != null && audioService.isPlaying();

        if (lastTrackPlaying) {
            final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                final int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
        }
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Binds only when not bound and no bind is in flight. Each receiver is registered only while
     * its field is null, and onStop nulls the fields after unregistering, so repeated start and
     * stop cycles never register a receiver twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_BROADCAST);
            filter.addAction(PLAYLIST_NOT_LOADED_BROADCAST);
            filter.addAction(PLAYLIST_SAVED_BROADCAST);
            filter.addAction(PLAYLIST_EXPANDED_BROADCAST);
            filter.addAction(PLAYLIST_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * An expandable playlist is saved unless the manager is already saving. The cache sync is
     * cancelled, the service is unbound with both flags reset so onStart binds again, the
     * receivers are removed, and the cached views are dropped so they are looked up afresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio269612_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Leaving by the home button or a similar user action stops playback unless the instance is
     * being retained for a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(startIntent);
        }
    }

    /**
     * Stops playback unless the instance is being retained, cancels any track-info lookup, and
     * drops the service reference before handing over to the superclass.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(startIntent);
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, PRODUCT_ID);
    }

    /**
     * Back from the settings screen, the pending action resumes only when write access is now
     * granted and both pending values are set; without the grant the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The track comes from pendingTrackIndex stored before the request, since the result carries
     * only the request code; a denial does nothing, and the pending state is cleared for every
     * request code, including the ones passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Only expandable playlists react: the ad is refreshed, and depending on the manager's stored
     * status the playlist is expanded again or the saved file is loaded with a one-day maximum
     * age; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

            if (playlistExpandable) {
                AdManager.refresh();

                PlaylistStatus status = Audio269612_PlaylistManager.readStatus(this);
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                }
                else if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void clearTrackInfoLoading() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }
}
