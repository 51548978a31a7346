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

import com.dranenix.voicesofmlbb.Playlist.AdvanceReason;
import com.dranenix.voicesofmlbb.Playlist.PlaylistExpander;
import com.dranenix.voicesofmlbb.Playlist.PlaylistSource;
import com.dranenix.voicesofmlbb.Playlist.RepeatMode;
import com.dranenix.voicesofmlbb.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio564592 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set in onCreate, so it exists before onStart registers the receivers through it and onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Filled by the service connection and cleared in onDestroy; it is null until the bind
     * completes, which is why every use checks it first.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService cacheService;
    /**
     * The list shown and played; replaced when the playlist manager reports a load or an
     * expansion, and swapped for the service's own instance when both name the same playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;

    /**
     * Last text given to the title view; saved under "StatusText" so the title reappears after
     * recreation.
     */
    private String statusText;

    private int toolbarColor;

    private PlaylistHolder playlistLoader;

    /**
     * Tracks the cache service binding; set and cleared only by the cache connection callbacks.
     */
    private boolean cacheServiceBound;

    /**
     * When true, the options menu keeps the refresh item; set for playlists that go through the
     * playlist manager.
     */
    private boolean needRefreshAction;

    /**
     * Remembers a refresh-progress request made before the refresh menu item exists;
     * onCreateOptionsMenu starts the progress and clears it.
     */
    private boolean startProgressWhenReady;

    private MenuItem refreshMenuItem;

    /**
     * True when the tracks go through the playlist manager (load, expand, save) instead of being
     * built directly from the resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to be played once both a playlist and the service are ready; refreshList
     * and the service connection clear it after acting.
     */
    private boolean autoPlayPending;

    /**
     * These flags gate both the context-menu entries that are added and the handling of the
     * matching menu groups.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = false;

    /**
     * When false, the toolbar share item is removed in onCreateOptionsMenu.
     */
    private boolean showShareAction = false;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause; while set,
     * onDestroy and onUserLeaveHint leave playback running because the activity is only being
     * recreated.
     */
    private boolean retainingInstance;

    private static boolean sFirstRun = true;

   /**
    * Static, so one checker is shared by every instance of this screen.
    */
   private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

   /**
    * Player type reread from PodcastPreferences in each onStart.
    */
   private PlayerType repeatMode = PlayerType.STREAM;

   /**
    * One Toast reused for repeat-mode messages, so quick taps replace the text of the visible
    * toast instead of queueing new ones.
    */
   private Toast statusToast = null;

   private int cachedPosition = -0x20000001;

   /**
    * Cancelled and cleared in onStop so a finished sync cannot touch a stopped screen.
    */
   private CacheSyncTask cacheSyncTask;

   private int cachedDuration = -0x20000001;

   /**
    * Looked up lazily and cleared in playTrack and onStop, so the next use finds it again in the
    * current layout.
    */
   private TextView trackTitleView;

    private TextView currentTimeView;

    /**
     * Set by the connection callback and cleared in onStop after unbinding.
     */
    private boolean audioServiceBound = false;

    /**
     * Set when a bind is issued and cleared in onStop, so onStart does not bind a second time
     * while the first bind is still pending.
     */
    private boolean serviceStartRequested = false;

    /**
     * Visibility the next BlinkTask run applies to the time view; each run flips it.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkRunnable = new BlinkTimer(new BlinkTask());

    /**
     * Created while the activity is constructed, so posted runnables run on the main thread where
     * dialogs and toasts are handled.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; onPause compares against it to tell a rotation from a
     * real pause.
     */
    private int lastRotation = -1;

    /**
     * Inflated each time dialog 2 is built; onPrepareDialog and onSaveInstanceState read its child
     * views.
     */
    private View trackInfoView;

    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none; played once the service
     * and playlist are both available, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Scroll offset of the track-info dialog, saved with the instance state and applied again when
     * the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * Resolved once in onCreate when still -1; used for the fallback share text.
     */
    private int themeId = -1;

    /**
     * True while the track-info dialog is open; its OK and cancel listeners clear it, and onCreate
     * uses it to ask for a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * These six strings hold the track-info dialog contents; showTrackInfo fills them,
     * onSaveInstanceState keeps them and onPrepareDialog shows non-empty ones.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose details are being fetched; saved as "GettingTrackInfo" so the fetch can be
     * started again after recreation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Running detail lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared by hasNewBadHtml against a stream uri and saved as "LastBad7Html"; volatile, so a
     * write on another thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a settings screen or permission
     * answer, or -1; it doubles as the permission request code.
     */
    private int pendingRequestCode = -1;

    /**
     * Track index that goes with pendingRequestCode; both are reset to -1 together once the chain
     * ends either way.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reports telephony when no TelephonyManager is returned or the phone type is anything but
     * PHONE_TYPE_NONE; ringtone entries and actions depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * From API 23 (M) the user must allow system-settings writes per app; below that the method
     * returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The pending type and index are stored before the dialog opens because the answer comes back
     * later in onActivityResult with request code 50.
     */
    private void promptWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user can allow settings writes for
                        // this package; the result returns to onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining drops the pending request so a later settings result does not
                        // start a stale one.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which value;
     * cancelListener covers back-press and outside taps.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the audio
     * service is playing, on a background thread; returns whether any record changed so
     * onPostExecute can refresh the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio564592 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChange = false;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result stays false.
            if (audio.playlist != null && audio.cacheService != null) {
                // Get cache preferences
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (audio.audioService != null) {
                    // The current-item comparison only counts when the service is playing this
                    // playlist; otherwise an empty item is used so no track matches.
                    boolean playlistIsPlaying = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // Get current playing track, if any
                    AudioItem currentlyPlayingTrack = playlistIsPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = audio.playlist.size();
                    // Checks isCancelled on each pass so onStop's cancel ends the loop early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentlyPlayingTrack);
                            if (audio.cacheService.isInCache(uri)) {

                                CacheItem cacheItem = audio.cacheService.getCacheItem(uri);
                                // A record marked downloaded is unmarked when caching is off or
                                // its file is gone, for example after the cache folder was
                                // cleared.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && audio.isCachedFilePresent(cacheItem.fileName))) {
                                        audio.cacheService.markDownloaded(uri, false);
                                        hasChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && audio.isCachedFilePresent(cacheItem.fileName)) {
                                        audio.cacheService.markDownloaded(uri, true);
                                    } else {
                                        audio.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChange = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items are started, but only if
                                // cacheable and not a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audio.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrentTrack)) {
                                    audio.cacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                    hasChange = true;
                                }
                            }

                            // The current track gets the live state from the service, STREAMING or
                            // PLAYING while playing and PAUSED while paused; a stopped service
                            // leaves its record as is.
                            if (playlistIsPlaying && isCurrentTrack) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setCacheStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.cacheService.setCacheStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChange = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
                                    hasChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; play-state marks are left
                    // alone.
                    int n = audio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audio.cacheService.isInCache(uri)) {
                                CacheItem cacheItem = audio.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && audio.isCachedFilePresent(cacheItem.fileName)) {
                                        // A downloaded record whose file still exists needs no
                                        // change, so the loop moves on without setting hasChange.
                                        continue;
                                    }
                                    audio.cacheService.markDownloaded(uri, false);
                                } else {
                                    // Records in any state other than DOWNLOADED without the flag
                                    // are left untouched.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && audio.isCachedFilePresent(cacheItem.fileName)) {
                                        audio.cacheService.markDownloaded(uri, true);
                                    } else {
                                        audio.cacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChange = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.cacheService;
            }
            return hasChange;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object hasChange) {
            // The result arrives boxed; a cancelled task or a false result skips the refresh,
            // avoiding a needless redraw.
            if (!isCancelled() && (Boolean) hasChange && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns false for no cache service or a null or empty file name, so only a real path is
     * checked for existence.
     */
    private boolean isCachedFilePresent(String localFile) {
        return cacheService != null && localFile != null && localFile.length() > 0 && new File(cacheService.getLocalPath(localFile)).exists();
    }

    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Toggles the current-time view between visible and invisible on each run, giving a blink when
     * run repeatedly.
     */
    class BlinkTask implements Runnable {
        BlinkTask() {
        }

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static slot before starting the service, since
     * the save intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.action.SAVE", null, this, Audio564592_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio564592_playlist.json");
        Audio564592_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the text even when the view is not found, so onSaveInstanceState still keeps it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Applies the mode to the service, the playlist and the shared preferences under
     * "REPEAT_MODE", so getRepeatMode reads it back on the next call and screen.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sp = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the new mode is stored before the next menu
                // preparation reads it.
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            if (statusMessage != null && statusMessage.length() > 0) {

                // Reuses one toast so successive mode changes replace the message on screen.
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (statusToast != null) {
                    statusToast.setText(statusMessage);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist; maxAgeMillis is passed through, with
     * 86400000 (one day) or 0 used by the callers, and the result comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.action.LOAD", null, this, Audio564592_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio564592_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * If the menu is not built yet the flag stays set, and onCreateOptionsMenu calls this again
     * once the refresh item exists.
     */
    private void startRefreshProgress() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            // Expanding the refresh action view shows the progress indicator.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Clearing the flag also drops any progress request still waiting for the menu.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Seeds the manager with an empty playlist carrying the id, source, modes and class name, then
     * passes the resource array ids so the service builds the tracks; the answer arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio564592_PlaylistManager.class);
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.id = "Audio564592/playlist_88";
        playlistExpander.source = PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio564592_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564592_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564592_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564592_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564592_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio564592_playlist.json");
        // The manager saves after expanding, so the next start can load the JSON instead of
        // expanding again.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Stores the first fully visible row in the activity's own preferences; when no row is fully
     * visible, as with an empty list, 0 is stored.
     */
    private void saveScrollPosition() {
        int dx = android.widget.AdapterView.INVALID_POSITION;
        if (layoutManager != null) {
            dx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (dx == android.widget.AdapterView.INVALID_POSITION) {
                dx = 0;
            }
            SharedPreferences sp = getPreferences(0);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", dx);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns the stored mode, which is OFF when nothing was saved; the playlist, service or OFF
     * fallbacks apply only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Supplies the shuffle mode written into playlists built or received here.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads "REPEAT_MODE" with OFF as the default; RepeatMode.valueOf throws
     * IllegalArgumentException if the stored text names no constant.
     */
    private RepeatMode loadRepeatMode() {
        String repeatMode = null;
        SharedPreferences sp = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if (sp != null) {
            repeatMode = sp.getString("REPEAT_MODE", RepeatMode.OFF.name());
        }
        return sp != null ? RepeatMode.valueOf(repeatMode) : null;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to the top when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences sp = getPreferences(0);
        if (sp != null) {
            int dx = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(dx);
            }
        }
    }

    /**
     * Moves the playlist cursor first, then, only when the adapter has an item at index and the
     * service is bound, hands the playlist to the service and sends a play intent carrying the
     * index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (!(audioItem == null || audioService == null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            // Auto-play is switched off because this call itself starts the wanted track.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropped so the title view is looked up again on its next use.
            trackTitleView = null;
            // Binding with the play intent lets a started but unbound service be attached; the
            // connection callback then sets audioService.
            if (!audioServiceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection, 1);
            }
        }
    }

    /**
     * True only when both objects exist and the service holds this same playlist; transport
     * buttons and broadcasts depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Aligns a freshly loaded playlist with the playlist the service currently holds
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new list is handed over directly; with an unrelated one the
        // method returns and the service keeps its own.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the item being played;
                    // otherwise the item is searched in the new list, first as an item, then by
                    // uri; if nothing matches, the new list keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list shows the track as playing or
                // paused straight away.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index and item, not a live
     * stream, ringtone only with telephony; each failure shows its own toast and stops.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // The ringtone service gets the item, the playlist folder and the type;
                        // its outcome comes back as a SetRingtoneService broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Parent class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio564592_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Handles the transport controls and the shuffle and repeat indicators by view id; a null view
     * is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands this playlist to the service before playing, so the play button always
                    // plays from this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio564592");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, the buttons only move this list's cursor
                // and redraw; otherwise they ask the service to skip.
                if (!isCurrentPlaylistPlaying()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (audioService != null) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.next) {
                if (!isCurrentPlaylistPlaying()) {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (audioService != null) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (getRepeatMode()) {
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

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio564592");
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, e.g. title "Intro", album
     * "Vol" and artist "Alu" give "Intro (Vol, Alu)"; remote items add a space and the uri, and an
     * untitled item falls back to its uri; the result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                String tf = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // Brackets are added only when at least one of album, artist or year is present,
                // so a bare title stays unchanged.
                if (hasAlbum || hasArtist || hasYear) {
                    tf = tf + " (";
                    if (hasAlbum) {
                        tf = tf + album;
                        if (hasArtist) {
                            tf = tf + ", " + artist;
                        }

                        if (hasYear) {
                            tf = tf + ", " + year;
                        }
                    } else if (hasArtist) {
                        tf = tf + artist;
                        if (hasYear) {
                            tf = tf + ", " + year;
                        }
                    } else if (hasYear) {
                        tf = tf + year;
                    }
                    tf = tf + ")";
                }

                nowPlayingText = tf;
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.uri;
                }
            } else {
                String u = item.uri;
                if (u != null && u.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Records the pending request, then either asks for storage permission or, when already
     * granted, sets the sound at once and clears the pending values.
     */
    private void setAsSoundWithPermission(int soundType, int index) {
        pendingRequestCode = soundType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog runs first and
            // the request is made only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored sound type, so
                                // onRequestPermissionsResult knows which sound to set.
                                ActivityCompat.requestPermissions(Audio564592.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // The sound type is used as the request code here too; the pending fields stay set
            // until the result arrives.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
        } else {
            // Sound types 1, 2 and 3 map to RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION
            // (2) and TYPE_ALARM (4); e.g. the alarm entry, type 3, ends as setAsSound(index, 4).
            switch (soundType) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Applies playback broadcasts from the audio service to this screen, only while the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {

                // A state change redraws the whole list so row play indicators follow the service.
                if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                    int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar's maximum is reset from the service duration on each update, so
                    // a track change is picked up without another broadcast.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                        if (audioService != null) {
                            seekBar.setMax(audioService.getDuration());
                        }
                        seekBar.setProgress(seekPos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(seekPos));
                        }
                    }
                } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                    // Errors from the service are shown in the title line.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Once bound, keeps the service and this screen on one playlist and then runs any pending
     * auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist derivedPlaylist = audioService.getPlaylist();
                // A service without tracks gets this playlist, with auto-play off so nothing
                // starts on its own.
                if (derivedPlaylist == null || derivedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(derivedPlaylist)) {
                    playlist = derivedPlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(derivedPlaylist);
                    }
                }

                // An explicit auto-play index wins over the generic pending request; both are
                // cleared so they run once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * On connection the shared cache file becomes current and the per-screen cache file is merged
     * into it and deleted.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio564592_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Applies the playlist manager's answers: a loaded or expanded playlist replaces the field, a
     * missing save leads to expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service is updated only if it has no
                // playlist or holds the one this screen showed before.
                boolean setPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    setPlaylist = true;
                }

                // The saved repeat and shuffle modes are applied to the incoming list, overriding
                // whatever it was stored with.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio564592_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    // The loaded list is saved again after being synced with the service.
                    savePlaylist();
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is built again from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    setPlaylist = true;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio564592_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshList();
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Called whether or not a playlist arrived, so the refresh indicator does not keep
                // spinning.
                stopRefreshProgress();
            } else if ("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // PlaylistStatus.valueOf throws for an unknown status name; only
                    // ERROR_EXPANDING is acted on.
                    switch (PlaylistStatus.valueOf(s)) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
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
            } else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * May be called off the main thread; the work is posted to the handler, which removes the
     * progress dialog, fills the info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // Without a result only the item title is shown and the stream section is left
                    // empty, which hides it.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        String nl = System.getProperty("line.separator");

                        // The song title, when present, goes under the item title after two line
                        // separators.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title;
                        // Lists online or offline status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl + getString(R.string.metadata_max_listeners, result.maxListeners) + nl + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Starts the new dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected;

        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        selected = true;
        switch (item.getGroupId()) {
            // Groups 1 to 3 need settings-write permission first; without it the write-settings
            // prompt runs and continues in onActivityResult.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, trackIndex);
                    } else {
                        promptWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, trackIndex);
                    } else {
                        promptWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, trackIndex);
                    } else {
                        promptWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    String shareMessage;

                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            shareMessage = getNowPlayingText(audioItem);
                            // An empty text falls back to "listening to" plus the theme name.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareMessage);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the item and opens the progress dialog; onPrepareDialog starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and plays it afterwards through a PendingIntent given to the
            // cache service.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents differing only in extras would be treated as one.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // The manager prefix and the load intent let the service reload this
                        // playlist by itself before playing.
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio564592_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        }

                        String filename = "Audio564592_playlist.json";
                        Intent loadIntent = Audio564592_PlaylistManager.buildLoadIntent(this,
                                filename);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent endPlaybackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (endPlaybackIntent != null) {
                            // Uses the bound cache service directly when available, otherwise
                            // sends the same request as a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, endPlaybackIntent);

                            } else {
                                Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", endPlaybackIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio564592");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                }
                break;
            // Downloads only, with no play action; live streams and non-cacheable items are
            // skipped.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);

                        } else {
                            Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }

                    }

                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }

                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio564592");
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex)) {
                        selected = false;
                    }
                    if (selected) {

                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);

                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(trackIndex)) {
                        selected = false;
                    }
                    if (selected) {

                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);

                    }
                }
                break;
            // Restart seeks the current track to 0 and resets its cache progress; for any other
            // track only the cache progress is reset, which needs the cache service.
            case 18:
                if (audioService == null || playlist == null) {
                    selected = false;
                } else if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                    selected = true;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
                    }
                } else if (cacheService != null) {
                    cacheService.setCacheProgress(playlist.getUri(trackIndex), 0);

                    selected = true;
                } else {

                    selected = false;
                }
                // The list is redrawn only when something was reset.
                if (selected) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    // Deletes the cached file through the bound service or, when none is bound,
                    // through a DELETE intent.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);

                        } else {
                            Intent deleteIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);

                        }

                    }

                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass is called first; this screen's views come from audio_main, set through
        // the setContentView override.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio564592_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows keep a fixed size, so adapter changes do not resize the recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeColor(this);
        }

        boolean needLoadPlaylist = false;
        // Restores the dialog, title and refresh state kept by onSaveInstanceState.
        if (savedInstanceState != null) {
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup left pending means the playlist must be fresh, which forces a full load
            // below.
            if (pendingTrackInfoItem != null) {
                needLoadPlaylist = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Reads the track to play on open, or -1 when the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Only one load or expansion runs at a time; if the manager is busy, the screen waits for
        // its broadcast instead.
        if (!Audio564592_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio564592_track_types, R.array.Audio564592_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accepts a saved playlist up to one day (86400000 ms) old, but asks for max age 0
                // when track info is shown or pending.
                loadPlaylist(!showingTrackInfo && !needLoadPlaylist ? 86400000L : 0L);
            } else {
                // Non-expandable tracks are built right here from the resource arrays, with no
                // manager service.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.id = "Audio564592/playlist_88";
                playlistExpander = playlistExpander.addTracks(this, R.array.Audio564592_track_files, R.array.Audio564592_track_titles, R.array.Audio564592_track_descriptions, R.array.Audio564592_track_types);
                playlistExpander.source = PlaylistSource.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();

                playlist = playlistExpander.build();

                refreshList();
            }
        } else {
            // After recreation the expandable flag was restored; on a fresh start it is computed
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio564592_track_types, R.array.Audio564592_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running gets its progress indicator back.
            if (Audio564592_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }

        }

        // The hardware volume keys control stream 3 while this screen is in front.
        setVolumeControlStream(3);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation lets onPause tell a screen rotation from leaving the screen.
        Display dd = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (dd != null) {
            lastRotation = dd.getRotation();
        }

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return to the screen, an expanded-but-unsaved state triggers another expansion, while a
     * saved one is reloaded with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio564592_PlaylistManager.readStatus(this);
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

    /**
     * Called only while the activity is being recreated, so the flag marks a config change for
     * onDestroy.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Leaving through Home stops playback unless the activity is only being recreated.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 shows progress while it is fetched; both are
        // managed, so the framework restores them after recreation.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK or cancel clears showingTrackInfo so a later recreation does not reopen the
                // dialog.
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and forgets the item, so
                // recreation does not restart it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Saves the track-info dialog, its contents and scroll offset, the pending lookup, the refresh
     * state and the title text; onCreate reads them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Request codes 1 to 3 are the sound types passed as request codes; a denial or an empty
     * result (an interrupted request) sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    break;
                }
                setAsSound(pendingTrackIndex, 1);
                break;
            case 2:
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    break;
                }
                setAsSound(pendingTrackIndex, 2);
                break;
            case 3:
                if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    break;
                }
                // Alarm, type 3, maps to RingtoneManager.TYPE_ALARM (4).
                setAsSound(pendingTrackIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared whatever the outcome, ending the chain.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen; if writes are now allowed, the
        // chain goes on to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops playback when the screen is paused with the rotation unchanged; a changed rotation is
     * taken as recreation and playback continues.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display dd = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (dd != null) {
                int rotation = dd.getRotation();
                if (lastRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        // The list position is saved on every pause so refreshList can restore it.
        saveScrollPosition();

        // Cleared here so the flag set during one recreation does not carry over to a later real
        // exit.
        retainingInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on each start so preference changes made elsewhere take effect.
        repeatMode = PodcastPreferences.getPlayerType(this);

        // Binds to the soundboard service with flag 1; the connection callback fills audioService.
        if (!audioServiceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, 1);

        }
        // Each receiver is registered only when null, which pairs every registration with the
        // unregister in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio564592.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the playlist when it comes from the manager and the manager is not already saving
        // or expanding.
        if (playlistExpandable && !(Audio564592_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;

        }
        // Unbinding resets serviceStartRequested so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceStartRequested = false;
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

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Stops the refresh progress and drops any waiting progress request.
        stopRefreshProgress();

    }

    @Override
    public void onDestroy() {
        // Playback stops on a real exit; during recreation retainingInstance keeps it running.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Forgetting the pending item means a later save will not restart the lookup.
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no swatch color, so the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColorToUse, int swatchIndex) {
        if (statusBarColorToUse != -1) {
            toolbarColor = statusBarColorToUse;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Creates the adapter on first use and swaps the playlist later, restores the scroll position,
     * then runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio564592));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a track already playing or paused here is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {

                    playTrack(autoPlayTrackIndex);

                }
                // The request is dropped even when it did not start, so it never fires later.
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share item shows in the toolbar only when showShareAction is set; otherwise it is
        // removed.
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
        // Keeps the refresh item only for expandable playlists and starts any progress that was
        // waiting for it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat sub-menu entry matching the stored mode, with "off" as the default.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {

                int checkedItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                }
                MenuItem item = repeatSubMenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        // The flag decides whether the superclass also sees the selection.
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat entries apply only when a playlist is loaded; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                break;
            // The scroll position is saved before the list is replaced by the new expansion.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio564592");
                handled = true;
                break;
            // Shares the service's now-playing text when it is active, adding the uri for remote
            // items; otherwise it uses this playlist's current item, and as a last resort the
            // theme name.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isActive()) {
                    String statusText = audioService.getNowPlayingText();
                    // The no_track placeholder counts as no text.
                    if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, statusText);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);

                startActivity(shareIntent);
                handled = true;
                break;
            default:
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        AudioItem ti;
        super.onPrepareDialog(id, dialog);
        View prepView = null;

        // Dialog 2 gets its views filled from the info fields, and dialog 3 starts the lookup for
        // pendingTrackInfoItem.
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title is shown as the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    prepView = trackInfoView.findViewById(R.id.artist_heading);
                    View prepView2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView prepText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a line and a text; all three are hidden when the
                    // value is empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (prepView != null) {
                            prepView.setVisibility(View.VISIBLE);
                        }

                        if (prepView2 != null) {
                            prepView2.setVisibility(View.VISIBLE);
                        }

                        if (prepText != null) {
                            prepText.setText(trackInfoArtist);
                            prepText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (prepView != null) {
                            prepView.setVisibility(View.GONE);
                        }

                        if (prepView2 != null) {
                            prepView2.setVisibility(View.GONE);
                        }

                        if (prepText != null) {
                            prepText.setVisibility(View.GONE);
                        }

                    }
                    prepView = trackInfoView.findViewById(R.id.album_heading);
                    prepView2 = trackInfoView.findViewById(R.id.album_line);
                    prepText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (prepView != null) {
                            prepView.setVisibility(View.VISIBLE);
                        }

                        if (prepView2 != null) {
                            prepView2.setVisibility(View.VISIBLE);
                        }

                        if (prepText != null) {
                            prepText.setText(trackInfoAlbum);
                            prepText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (prepView != null) {
                            prepView.setVisibility(View.GONE);
                        }

                        if (prepView2 != null) {
                            prepView2.setVisibility(View.GONE);
                        }

                        if (prepText != null) {
                            prepText.setVisibility(View.GONE);
                        }

                    }
                    prepView = trackInfoView.findViewById(R.id.year_heading);
                    prepView2 = trackInfoView.findViewById(R.id.year_line);
                    prepText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (prepView != null) {
                            prepView.setVisibility(View.VISIBLE);
                        }

                        if (prepView2 != null) {
                            prepView2.setVisibility(View.VISIBLE);
                        }

                        if (prepText != null) {
                            prepText.setText(trackInfoYear);
                            prepText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (prepView != null) {
                            prepView.setVisibility(View.GONE);
                        }

                        if (prepView2 != null) {
                            prepView2.setVisibility(View.GONE);
                        }

                        if (prepText != null) {
                            prepText.setVisibility(View.GONE);
                        }

                    }
                    prepView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    prepView2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    prepText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (prepView != null) {
                            prepView.setVisibility(View.VISIBLE);
                        }

                        if (prepView2 != null) {
                            prepView2.setVisibility(View.VISIBLE);
                        }

                        if (prepText != null) {
                            prepText.setText(trackInfoShoutcast);
                            prepText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (prepView != null) {
                            prepView.setVisibility(View.GONE);
                        }

                        if (prepView2 != null) {
                            prepView2.setVisibility(View.GONE);
                        }

                        if (prepText != null) {
                            prepText.setVisibility(View.GONE);
                        }

                    }
                    prepView = trackInfoView.findViewById(R.id.description_heading);
                    prepView2 = trackInfoView.findViewById(R.id.description_line);
                    prepText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (prepView != null) {
                            prepView.setVisibility(View.VISIBLE);
                        }

                        if (prepView2 != null) {
                            prepView2.setVisibility(View.VISIBLE);
                        }

                        if (prepText != null) {
                            prepText.setText(trackInfoDescription);
                            prepText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView2 = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView2 != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out, when the saved offset can be reached.
                                scrollView2.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView2.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }
                        }
                    } else {
                        if (prepView != null) {
                            prepView.setVisibility(View.GONE);
                        }

                        if (prepView2 != null) {
                            prepView2.setVisibility(View.GONE);
                        }

                        if (prepText != null) {
                            prepText.setVisibility(View.GONE);
                        }

                    }
                }

                break;
            case 3:
                if (pendingTrackInfoItem != null) {
                    ti = pendingTrackInfoItem;
                    // Live streams take the stream-info task only when hasNewBadHtml accepts the
                    // uri; otherwise the dialog opens with just the item fields.
                    if (ti.type.isLiveStream()) {
                        if (hasNewBadHtml(ti.uri)) {
                            pendingTrackInfoItem = ti;
                            Downloader.DownloadListener tic = new Audio564592TrackDownloadListener(this, ti);
                            trackInfoTask = new StreamInfoTask(tic);
                            trackInfoTask.execute(new String[]{ti.uri});
                        } else {

                            showTrackInfo(ti, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackInfoItem = ti;
                        TrackInfoCallback tic = new Audio564592TrackInfoLoadedCallback(this, ti);

                        // Assets are opened from the playlist folder when one is set, e.g. folder
                        // "sfx" and uri "a.mp3" open "sfx/a.mp3".
                        if (ti.isAsset()) {
                            trackInfoTask = new AssetTrackInfoTask(tic);
                            try {

                                AssetFileDescriptor assetDescriptor = getAssets().openFd(playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + ti.uri : ti.uri);

                                trackInfoTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Toast.makeText(Audio564592.this, R.string.unable_to_get_metadata, Toast.LENGTH_LONG).show();

                                        }

                                    });

                                }
                            }
                        } else {
                            // Non-asset, non-live items are read through the stream track-info
                            // task by uri.
                            trackInfoTask = new StreamTrackInfoTask(tic);
                            trackInfoTask.execute(new String[]{ti.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }

                    });

                }
                break;
            default:

        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Shows the service position on the seek bar and time view, writing "0:00" when the position
     * is -1, and runs again every second while the service plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {

                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(pos));

                        }
                    } else {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");

                        }
                    }

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }
            }
        }
    };

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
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
