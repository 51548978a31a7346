/*
 * Shows a list of audio tracks and drives playback through a bound audio service, sending play,
 * pause, stop, next and previous as service intents and redrawing the list from the service's
 * local broadcasts. The playlist comes either straight from resource arrays or from a playlist
 * manager service that loads, expands and saves it, passing results back through broadcasts and a
 * static slot that both sides read and write. onStart binds the service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so service and broadcast
 * state only exists between those two calls. Long-pressing a row opens a context menu whose group
 * id picks an action (ringtone, notification or alarm sound after permission checks, cache
 * download, pause, stop, reset, track info) and whose item id carries the row position. A track
 * info dialog is filled by background tasks and its contents survive recreation through the saved
 * instance state.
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
import android.support.v4.view.MenuItemCompat;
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

import com.dranenix.voicesofmlbb.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter as the click listener and the context menu
 * listener, so row taps arrive in onItemClick and long presses in onCreateItemContextMenu, both
 * with the adapter position.
 */
public class Audio269596 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /*
     * Receivers and tasks
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while cacheServiceConnection holds a live AudioCacheService; it is set on connect and
     * cleared on disconnect.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A running cache reconciliation task, if any; onStop cancels it with interruption and drops
     * the reference so it cannot outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    private static boolean suppressNowPlaying = true;
    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /*
     * AudioService variables
     */
    private AudioService audioService;
    /**
     * Stays null until cacheServiceConnection connects. Every shown use either checks for null
     * first or, in the context menu, falls back to starting AudioCacheService with an explicit
     * DOWNLOAD or DELETE intent.
     */
    private AudioCacheService audioCacheService;

    /*
     * RecyclerView variables
     */
    int defaultColor = -1;
    /**
     * Looked up once in onCreate; playTrack, onClick and the receivers dereference it without a
     * null check, so it must exist in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private View trackInfoView;
    /**
     * The activity's own list. It may be replaced by the service's copy when the service connects
     * and already holds the same playlist, or by the playlist manager's loaded or expanded
     * playlist.
     */
    private Playlist playlist;
    /**
     * Only ever cleared here, when the cache service disconnects.
     */
    private PlaylistHolder playlistConnection;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Holds the context menu group (1 ringtone, 2 notification, 3 alarm) across a permission
     * dialog, a runtime permission request or the system write-settings screen; -1 means no
     * request is in flight.
     */
    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode and holds the row position chosen in the context menu,
     * despite its name; every outcome path resets both fields to -1 together.
     */
    private int pendingRingtoneType = -1;
    /**
     * Holds a PlayerType rather than a repeat mode; onStart overwrites it from PodcastPreferences
     * each time the activity starts.
     */
    private PlayerType repeatMode = PlayerType.STREAM;

    /**
     * Keeps the last swatch colour reported by onToolbarSwatchReady; a value of -1 never
     * overwrites it.
     */
    private int toolbarSwatch;
    /**
     * Created lazily by setRepeatMode with empty text and then reused, its text replaced on every
     * mode change.
     */
    private Toast toast = null;
    private int lastTitleColor = 0xdfffffff;
    private int lastBackgroundColor = 0xdfffffff;
    /**
     * Requests that track 0 be played once both playlist and service are ready; onCreate clears
     * it, and refreshList and onServiceConnected consume it.
     */
    private boolean autoPlayPending;

    /**
     * serviceBound and serviceStartRequested together keep bindService from being called twice:
     * onStart binds only when both are false, playTrack binds only when serviceBound is false, and
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These five flags decide which context menu entries and which toolbar share action appear;
     * with the values set here the per-track share entry and the share action are left out.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = false;
    private boolean showShareAction = false;

    /**
     * Set from Playlist.isExpandable over the track types and files arrays; when true the playlist
     * goes through the playlist manager (load, expand, save in onStop, reload in onRestart),
     * otherwise it is built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it through showRefreshMenu, and it is saved across recreation.
     */
    private boolean refreshActionPending;
    /**
     * Whether the refresh item stays in the options menu; when false onCreateOptionsMenu removes
     * it and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; showRefreshMenu and
     * hideRefreshMenu check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Background pass that reconciles each playlist track's cache entry with the files on disk
     * and, when the audio service is known, with what the service is playing. doInBackground
     * returns a Boolean telling whether any entry changed, and onPostExecute redraws the list only
     * in that case. The activity field must be set before execute, since doInBackground
     * dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Strong reference to the owning activity; cancelling the task in onStop stops the loops
         * from using it further.
         */
        Audio269596 activity;

        @Override
        protected final Object doInBackground (Object... objects) {
            // Becomes true whenever a cache entry is rewritten, so the list is redrawn only when
            // something visible changed.
            boolean updatedUi = false;

            // Nothing is checked unless both a playlist and a bound cache service exist; the
            // result is then false and no redraw happens.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean isAutoDownload = CachePreferences.isAutoDownloadEnabled();
                int numTracks;
                AudioItem currentTrack;
                boolean isPlaying;

                // With a service the pass also fixes the PLAYING, STREAMING and PAUSED states;
                // without one only the downloaded flags and DOWNLOADED state are checked against
                // the disk.
                if (activity.audioService != null) {
                    // Here isPlaying means the service holds this same playlist, not that audio is
                    // sounding; whether sound is playing is asked separately further down.
                    isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isPlaying) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        // When the service is on another playlist, every later use of
                        // trackIsCurrentTrack is paired with isPlaying, which is false in that
                        // case, so the value of this empty item never decides a branch.
                        currentTrack = AudioItem.empty();
                    }

                    numTracks = activity.playlist.size();
                    // isCancelled is checked before each track, so the cancel from onStop ends the
                    // scan between tracks instead of after the whole list.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        // Null entries are skipped and leave updatedUi unchanged.
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;
                        boolean trackIsCurrentTrack = track.isSameAs(currentTrack);

                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.downloaded) {
                                // Cache-on-play track is in the cache. Clear its downloaded flag
                                // unless caching is enabled and the local copy of the file is available
                                boolean markCached = false;

                                // The flag survives only if caching is enabled, the entry has a
                                // non-empty file name and that file exists. For example, with
                                // caching disabled the flag is cleared even if the file is still
                                // on disk.
                                if (cacheEnabled) {
                                    if (activity.audioCacheService != null){
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String localPath = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                            File file = new File(localPath);
                                            markCached = file.exists();
                                        }
                                    }
                                }

                                // Only a cleared flag marks the UI as changed; a confirmed flag is
                                // left alone and does not trigger a redraw.
                                if (!markCached) {
                                    activity.audioCacheService.markDownloaded(uri, false);
                                    updatedUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if track has been erased; if so, mark as deleted
                                boolean foundFile = false;

                                // Same three conditions as for the downloaded flag: caching
                                // enabled, a non-empty file name and an existing file.
                                if (cacheEnabled) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String localPath = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                            File file = new File(localPath);
                                            foundFile = file.exists();
                                        }
                                    }
                                }

                                // A found file restores the downloaded flag, a missing one resets
                                // the state to NONE; both count as a UI change, so a DOWNLOADED
                                // entry always causes a redraw.
                                if (foundFile) {
                                    activity.audioCacheService.markDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                }

                                updatedUi = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // A QUEUED entry is downloaded only when auto-download is on and the
                            // track is cacheable and not a live stream; starting the download does
                            // not set updatedUi.
                            if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                // If it's marked as QUEUED, try downloading it
                                if (track.isCacheable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.download(track.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // If it's marked as PLAYING or STREAMING and it isn't the current track,
                                // mark it as stopped
                                if (!isPlaying || !trackIsCurrentTrack) {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                    updatedUi = true;
                                }
                            }
                        }

                        // The service's current track of this playlist is marked STREAMING or
                        // PLAYING while sounding and PAUSED while paused; in any other service
                        // state its entry is left untouched.
                        if (isPlaying && trackIsCurrentTrack) {
                            // Set the track's cache status to PLAYING, STREAMING or PAUSED, depending on
                            // how we're playing the current track
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PLAYING);
                                }

                                updatedUi = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
                                updatedUi = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run: no auto-download is started and
                    // no PLAYING, STREAMING or PAUSED state is touched.
                    numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;

                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            if (cacheItem.downloaded) {
                                // Cache-on-play track is in the cache. Clear its downloaded flag
                                // unless caching is enabled and the local copy of the file is available
                                boolean markCached = false;

                                if (cacheEnabled) {
                                    if (activity.audioCacheService != null){
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String localPath = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                            File file = new File(localPath);
                                            markCached = file.exists();
                                        }
                                    }
                                }

                                if (!markCached) {
                                    activity.audioCacheService.markDownloaded(uri, false);
                                    updatedUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check if track has been erased; if so, mark as deleted
                                boolean foundFile = false;

                                if (cacheEnabled) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String localPath = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                            File file = new File(localPath);
                                            foundFile = file.exists();
                                        }
                                    }
                                }

                                if (foundFile) {
                                    activity.audioCacheService.markDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                }

                                updatedUi = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed to Boolean, which onPostExecute unboxes; the result is never null.
            return updatedUi;
        }

        @Override
        protected final void onPostExecute (Object o) {
            // Runs on the main thread, so touching the RecyclerView here is allowed.
            Boolean updatedUi = (Boolean) o;

            // A task cancelled by onStop skips the redraw even if it had changed entries.
            if (!isCancelled()) {
                if (updatedUi && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        // The whole list is redrawn because the pass may have changed any number
                        // of rows.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled () {
            ;
        }
    }

    /**
     * Connection for the playback service. On connect it either gives the service this playlist or
     * adopts the service's copy of the same playlist, then plays any track requested at launch; on
     * disconnect it only clears serviceBound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Set before the playlist hand-over so code run from playTrack below sees the service
            // as bound and does not bind again.
            serviceBound = true;

            // If the playlist is still loading when the service connects nothing is handed over
            // here; the playlist manager receiver later passes it through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Only use our playlist if one isn't already set, or if the playlist
                    // that's set is empty
                    audioService.setPlaylist(playlist);
                    // The activity always tags the service with player type 1 when it gives it a
                    // playlist; the start intent in onStart and the play intents carry the same
                    // value.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // A different, non-empty service playlist is left in place; the activity keeps
                    // showing its own list until playTrack hands its playlist to the service.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist: use the service's copy
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        // Refresh the list to show the service's copy of the playlist
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track requested by the launch intent wins over the generic autoplay flag; both
                // are cleared so the request fires once. For example, AutoPlayTrack 3 plays row 3
                // and autoPlayTrack then reads -1.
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
        public final void onServiceDisconnected (ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it stores the instance and points it at the
     * shared cache file before merging in this activity's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected (ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio269596_cache.dat");
        }

        @Override
        public final void onServiceDisconnected (ComponentName name) {
            cacheBound = false;
            // Cache disconnection also drops playlistConnection.
            playlistConnection = null;
        }
    };

    /*
     * Blinks the current time view
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Before the time view has been looked up there is nothing to blink, so the tick does
            // nothing.
            if (currentTimeView == null) {
                return;
            }

            // The view is set from titleVisible before the flag flips, so with the initial false
            // the first tick hides the view and the second shows it.
            if (titleVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            titleVisible = !titleVisible;
        }
    });
    /**
     * Starts false, so the first blink tick makes the time view invisible.
     */
    private boolean titleVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread; showTrackInfo relies on this when called from background callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service's position into the seek bar and time view, then reposts itself on the
     * seek bar every second while the service is playing. Once playback stops the loop ends and
     * must be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the bar still receives -1 and the
                // time text falls back to 0:00.
                if (position != -1) {
                    // Set seek bar progress
                    seekBar.setProgress(position);

                    // Also set current time
                    if (currentTimeView == null) {
                        // The view is looked up lazily because onStop does not clear it but it may
                        // not be found before the layout is ready.
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                } else {
                    seekBar.setProgress(position);

                    // Also set current time
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                // Rescheduling only while playing means a paused or stopped service ends the
                // update loop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's two result
     * actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /**
     * Receives the playback service's local broadcasts; registered in onStart for five actions and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so a second soundboard's playback
            // does not move this seek bar or redraw this list.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                final String txt = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                final int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // Refresh the list to show updated play/download state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is cleared in onStop, so after a restart the first position broadcast
                // looks it up again.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);

                    // Set seek bar progress
                    if (audioService != null) {
                        // The maximum is reset from the service's duration on every position
                        // update, so the bar scales to whichever track is now playing.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);

                    // Also set current time
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                ;
            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // Error text goes through setStatusText, which also stores it for
                // onSaveInstanceState; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Receives results from the playlist manager service for loading, expanding, saving and
     * errors; registered in onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The decision to hand the playlist over is taken against the old activity
                // playlist, before it is replaced. For example, a service holding no playlist or
                // this one lets the loaded playlist go to the service; a service holding another
                // soundboard's list keeps it.
                boolean autoplay = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        // The service has no playlist or the same one
                        autoplay = true;
                    }
                }

                /*
                 * Reset the repeat and shuffle mode on the loaded playlist based on
                 * the current settings.
                 */
                RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // The manager leaves its result in a static slot rather than in the intent, so the
                // activity reads it from there; a null result leaves the current playlist in
                // place.
                Playlist loadedPlaylist = Audio269596_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Syncing before the redraw lets the loaded playlist take over the service's
                    // current track and playback state, so the row being played is marked
                    // correctly.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Saving right after a load writes the loaded playlist, now with this
                    // activity's repeat and shuffle modes, back through the manager.
                    savePlaylist();

                    if (autoplay) {
                        // Hand the playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so build it from the resources
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a loaded playlist except that nothing is saved here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean autoplay = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        // The service has no playlist or the same one
                        autoplay = true;
                    }
                }

                /*
                 * Reset the repeat and shuffle mode on the expanded playlist based on
                 * the current settings.
                 */
                RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // The expanded result is read from the same static slot that expandPlaylist filled
                // with the empty starting playlist.
                Playlist expandedPlaylist = Audio269596_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (autoplay) {
                        // Hand the playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Ends the refresh progress that expandPlaylist started, whether or not an
                // expanded playlist was found.
                hideRefreshMenu();
            } else if ("com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Only an expansion error collapses the refresh progress; any other
                            // error status leaves the UI as it is.
                            hideRefreshMenu();
                            break;
                        default:
                            ;
                            break;
                    }
                }
            }
        }
    }

    /*
     * Hand a newly loaded or expanded playlist to the service, keeping the service's
     * current track selected in it.
     */
    private void syncServicePlaylist (Playlist newPlaylist) {
        // Gives the service a newly loaded or expanded playlist while keeping the track it is
        // playing selected. Both callers assign the playlist field first, so the matches check
        // below compares the service's playlist with this same new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service without a playlist skips the index matching and simply receives the new
            // one.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist matches, no index work is needed. If it does not match
                // and is also not the same playlist at all, the method returns without handing
                // anything to the service, so another playlist's playback is left alone.
                if (!servicePlaylist.matches(playlist)) {
                    // Only update the service if it is playing the same playlist
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's index is reused when it still points at the service's
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first as an item and then by URI. For example, if the service plays the item
                    // at index 4 but that item now sits at index 2 in the reordered list, indexOf
                    // yields 2.
                    int currIndex = servicePlaylist.getCurrentIndex();
                    if (currIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem == null) {
                            currIndex = -1;
                        } else {
                            currIndex = newPlaylist.indexOf(serviceItem);
                            if (currIndex == -1) {
                                // Fall back to looking the track up by URI
                                currIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                    }

                    // An index of -1 or one outside the new playlist leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currIndex)) {
                        newPlaylist.setCurrentIndex(currIndex);
                    }
                }

                // Copying the playback state lets the list draw the current row as playing or
                // paused right away.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached both when the service had no playlist and after the index matching; only the
            // different-playlist case above returns early.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Builds the share text for a track: title, then any of artist, album and year in parentheses
     * joined by commas, then the URI for remote items, all passed through the listening_to string.
     * For example, title Intro with artist Band and album Live gives "Intro (Band, Live)", and
     * title Intro with only album Live gives "Intro (Live)".
     */
    private String buildNowPlayingText (AudioItem audioItem) {
        String title = "";

        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Without artist, album or year the bare title is used, with no empty parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    title = itemTitle;
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                } else {
                    title = itemTitle;
                }

                // If the item has a web URI, append it
                if (audioItem.isRemote()) {
                    String description = audioItem.uri;

                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += description;
                }
            } else {
                // No title, just use the URI
                String description = audioItem.uri;
                if (description != null && description.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }

        String s = getString(R.string.listening_to, title);
        return s;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAge as
     * MAX_AGE_MILLISECS; callers pass one day (86,400,000 ms) or 0. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist (long maxAge) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.action.LOAD", null, this, Audio269596_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269596_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Starts setting a track as a sound once external storage can be written. requestCode is the
     * context menu group (1 ringtone, 2 notification, 3 alarm) and type receives the row position,
     * which is forwarded to setAsSound as the track index. Without the permission it either shows
     * a rationale dialog or requests it, and onRequestPermissionsResult then finishes with the
     * same code.
     */
    private void startRingtoneFlow(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        /*
         * Check for permission to write to external storage, which is needed
         * in order to set the sound
         */
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the request waits for the user to
            // press OK in the dialog; any other answer or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The dialog callback uses the pending field rather than the method
                            // parameter, which holds the same value while the dialog is open.
                            ActivityCompat.requestPermissions(Audio269596.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });

                return;
            }

            // No rationale needed: the system dialog is shown at once and its result arrives in
            // onRequestPermissionsResult with this same request code.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // With permission already granted the sound is set immediately: group 1 maps to
        // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other code does nothing.
        switch (requestCode) {
        case 1:
            setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        // Cleared after an immediate run so a later onActivityResult or permission result cannot
        // repeat it.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /*
     * Handle case where the user has tapped on an item to play it
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the adapter's no-position value, are ignored.
        if (position < 0) {
            return;
        }

        // Play an audio file or stream
        playTrack(position);

        getSoundboardEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269596");
    }

    // State of the track info retrieval
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored with the instance state under its own key; isNewBadHtml compares live
     * stream URIs against it.
     */
    volatile String lastBadHtml;

    /**
     * This returns true for a non-null value that differs from lastBadHtml. It only compares and
     * never assigns the field.
     */
    private boolean isNewBadHtml (String newHtml) {
        // For example, with lastBadHtml null any non-null URI returns true, and a URI equal to the
        // stored one returns false.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    // These are the instance variables used to display the track info dialog
    boolean showingTrackInfo;
    /**
     * The track info fields are filled by showTrackInfo, saved and restored with the instance
     * state, and read by onPrepareDialog to fill the dialog; showingTrackInfo tells whether that
     * dialog should be showing.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    // Show the retrieved track info
    void showTrackInfo (final AudioItem item, final DownloadResult info) {
        // Clears the lookup state at once, then does the dialog work in a runnable posted to the
        // main-thread handler, because the task callbacks may run off the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    String trackInfoStatus;

                    // Get rid of the "Getting info..." progress dialog
                    removeDialog(3);

                    // Build the display strings out of the metadata for the track info dialog
                    if (info == null || info == DownloadResult.empty()) {
                        // Without metadata only the item title is shown and the status text is
                        // empty, so onPrepareDialog hides the status section.
                        trackInfoTitle = item.title;
                        trackInfoStatus = "";
                    } else {
                        // Set up the track info dialog, which is displayed onPrepareDialog
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = "";
                        if (info.getSongTitle().length() > 0) {
                            // A song title from the stream metadata is placed under the item title
                            // after a blank line; an empty one leaves the title alone.
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status picks the online text; the four lines that follow
                        // each add one metadata value, separated by the platform line separator.
                        trackInfoStatus = getString(info.status != 0? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;

                        trackInfoStatus += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        trackInfoStatus += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        trackInfoStatus += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        trackInfoStatus += getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = trackInfoStatus;
                    // Artist, album and year are always blanked here, so their sections are hidden
                    // in the dialog; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) creates the dialog once through onCreateDialog, then
                    // onPrepareDialog copies these fields into its views on every showing.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set the repeat mode
     *
     * Sets the repeat mode on the AudioService and the playlist (if there is one)
     * and saves it in the preferences.
     *
     * @param mode The new repeat mode
     * @param message A message to display if the mode was set successfully (null if no message)
     */
    private void setRepeatMode (RepeatMode mode, String message) {
        // The mode is set on the service and the playlist when they exist and then saved, so
        // getRepeatMode returns it even after the activity is recreated.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the saved preferences
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message changes the mode silently, which is how the options menu calls
        // it.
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
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing with back or outside the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows text in the track title view and remembers it in trackTitle, which onSaveInstanceState
     * stores under StatusText and onCreate puts back.
     */
    private void setStatusText (String txt) {
        // Get the text field
        TextView textView;

        // Save it within the class in case we need to use it again without retrieving it
        trackTitle = txt;

        // Get the view if it hasn't already been retrieved
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        // Put the title text into the view, if the view was found
        textView = trackTitleView;
        if (textView != null) {
            textView.setText(txt);
        }
    }

    private String trackTitle;

    /**
     * True only when a service is bound and holds this activity's playlist; it does not check
     * whether audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying () {
        if (audioService == null) {
            return false;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist != null && playlist.isSamePlaylist(servicePlaylist);
    }

    /**
     * Stores the pending request, then offers to open the system screen where the user can allow
     * this package to modify system settings. That screen is started with request code 50, and
     * onActivityResult resumes startRingtoneFlow if the permission was granted.
     */
    private void requestWriteSettings (int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Selects the row, hands the playlist to the service and starts playback of that index with a
     * play intent. Nothing is sent when the adapter has no item at that position or the service is
     * not yet connected. recyclerView must be non-null because it is used without a check.
     */
    private void playTrack (int position) {
        // Select the track that was clicked on
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Play an audio file or stream
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist, so the position must be
        // valid for what the list currently shows.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                // The play action and class are taken from the connected service, so the intent
                // reaches the same service the activity is bound to.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);

                startService(intent);

                // Dropping the cached view makes the next setStatusText look it up again.
                trackTitleView = null;

                // Make sure the service gets bound
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /*
     * Set as a ringtone, notification sound, or alarm.
     *
     * @param index  index of the AudioItem to set as sound of specified type
     * @param type   one of the RingtoneManager.TYPE_* constants
     *
     */
    private void setAsSound (int index, int type) {
        // The checks run in this order: external storage mounted, a playlist present, a valid
        // index, not a live stream, and for ringtones a phone device. Only when all pass is
        // SetRingtoneService started with the item, the playlist folder and the sound type; each
        // failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem selectedItem = null;
            if (playlist.isValidIndex(index)) {
                selectedItem = playlist.getItem(index);
            }

            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Devices without telephony cannot take a ringtone, but notification and alarm
                // sounds still go ahead.
                if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    // Set up the Intent
                    Intent setRingtone = new Intent(this, SetRingtoneService.class);

                    // Put selected item into intent
                    setRingtone.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", selectedItem);

                    // Put the audio folder into the intent
                    setRingtone.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    // Put the ringtone type into the intent
                    setRingtone.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);

                    // Start the service
                    startService(setRingtone);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; every shown caller passes one of the three.
     */
    private String getSoundTypeName (int type) {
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
     * Lower-cases the fixed word and appends _event, giving soundboard_event.
     */
    private static String getSoundboardEventName () {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Ask the playlist manager to build the playlist from the track resources
     * and show the refresh progress.
     */
    private void expandPlaylist() {
        // Starts a rebuild of the playlist from the track resource arrays in the playlist manager
        // service. An empty playlist carrying this list's id, source, modes and class name is
        // placed in the manager's static slot first; the intent then carries the four array
        // resource ids, the save file name and a request to save after expanding. The result
        // arrives as PLAYLIST_EXPANDED, or as an error status.
        Intent intent = new Intent(
                "com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio269596_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269596/playlist_23";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // No tracks are added here, unlike the direct build in onCreate; the slot is filled before
        // startService so the manager can find the playlist when it handles the intent.
        Audio269596_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra(
                "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269596_track_files);

        intent.putExtra(
                "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269596_track_titles);

        intent.putExtra(
                "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269596_track_descriptions);

        intent.putExtra(
                "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269596_track_types);

        intent.putExtra(
                "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                "Audio269596_playlist.json");

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows refresh progress now, or marks it pending if the options menu does not exist yet.
        showRefreshMenu();
    }

    /*
     * Create or update the recycler view's adapter with the current playlist, or do nothing
     * if the RecyclerView is null.
     */
    private void refreshList() {
        // Shows the current playlist, creating the adapter on first use and passing this activity
        // as its listeners, then restores the saved scroll position and serves any pending
        // autoplay request.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                        playlist, R.layout.audio_list_row_audio269596));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Must run after the adapter has the new list, otherwise the saved position could point
        // past the old contents.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // A launch request only starts playback when the service is stopped, or paused on
                // another playlist; a service already playing, or paused on this playlist, is left
                // alone. The request is cleared either way, so it never fires later.
                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isActivePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }
    
    /**
     * Get the current playlist repeat mode
     * 
     * Returns the repeat mode from the preferences, or else the one set on the
     * playlist (if there is one) or the service.
     * 
     * @return The current repeat mode
     */
    private RepeatMode getRepeatMode() {
        // See if we can get a repeat mode from preferences
        RepeatMode mode = loadRepeatMode();
        
        // loadRepeatMode falls back to OFF whenever the preferences can be opened, so the playlist
        // and service values are used only when no preferences object is returned.
        if (mode == null) {
            // If not, use the playlist mode
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                // No playlist yet, so get the mode from the service if we have one
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    // If we can't get it from either the preference, the 
                    // playlist or the service, then we have no option but
                    // to set it to OFF.
                    mode = RepeatMode.OFF;
                }
            }
        }

        return mode;
    }
    
    /**
     * The result seeds new playlists through the expander and resets the shuffle mode of loaded
     * and expanded playlists.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            // If it's null, use the playlist value
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                // No playlist yet, so get the mode from the service if we have one
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    // If we can't get it from either the preference, the
                    // playlist or the service, then we have no option but
                    // to set it to the default
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }
    
    /**
     * Load the repeat mode from application preferences
     * 
     * NOTE: If you are looking for the current repeat mode, you should call 
     * getRepeatMode() instead.
     * 
     * @return The stored repeat mode (OFF if none is stored), or null if the preferences are unavailable
     */
    private RepeatMode loadRepeatMode() {
        // Reads the name stored by setRepeatMode, defaulting to OFF; valueOf throws
        // IllegalArgumentException if the stored name is not a RepeatMode constant.
        RepeatMode repeatMode = null;
        
        // Retrieve the saved preferences
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Retrieve the current value
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        
        return repeatMode;
    }

    /**
     * Restore the scroll location
     *
     * Call this method AFTER you have refreshed the list!
     */
    private void restoreScrollPosition() {
        // Uses this activity's own preferences file, unlike the repeat mode; with no saved value
        // the list scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = 0;
            position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Save the scroll position in preferences
     */
    private void saveScrollPosition() {
        // Save the scroll position
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            // Retrieve the saved preferences, creating them if they don't already exist
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Save the set
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Screen rotation recorded in onCreate; onPause compares against it to tell a rotation from
     * leaving the screen.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means no track was requested,
     * and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    private boolean canWriteSettings () {
        // Below API level 23 writing system settings needs no runtime grant, so the result is
        // true; from that level on it is whatever Settings.System.canWrite reports.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this))? false : true;
    }

    private boolean isPhone () {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE
        // loses the ringtone option.
        return mgr == null ||
               mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted () {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshMenu() {
        // With the menu item present the progress shows at once and the pending flag is cleared;
        // otherwise the flag asks onCreateOptionsMenu to show it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionPending = false;
        } else {
            refreshActionPending = true;
        }
    }

    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared even without a menu item, so a hidden refresh is not
        // replayed when the menu is built.
        refreshActionPending = false;
    }

    /**
     * The playlist is put in the manager's static slot before the SAVE intent is sent, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        // Save the playlist so that it will persist across sessions
        Intent saveIntent = new Intent("com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.action.SAVE", null, this, Audio269596_PlaylistManager.class);
        saveIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269596_playlist.json");
        Audio269596_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected boolean isDetailActivity() {
        boolean isDetailActivity = false;
        return isDetailActivity;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the fixed material argument.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269596_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent classes come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handle = false;
        return handle;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean isEnabled = true;
        return isEnabled;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchColorDark) {
        // The -1 check keeps the previous swatch when no colour was extracted.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState (Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        // Every key written here is read back in onCreate under the same name, so a key renamed in
        // one place must be renamed in the other.
        super.onSaveInstanceState(outState);

        // Save track info state
        if (pendingTrackInfoItem != null) {
            // Written only while a lookup is pending; on restore its presence marks the status as
            // in progress, which makes onCreate load the playlist with a max age of 0.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh action state
        outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        // Saving playlistExpandable lets a recreated activity that finds the manager busy keep the
        // old value rather than recomputing it.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", trackTitle);
    }

    /*
     * Create and initialize views
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receivers for the service and playlist manager are registered on this local manager in
        // onStart, so only broadcasts sent inside this app reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio269596_activity_title);

        // Get a handle to the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Then set the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the colour as unset; the theme colour replaces it and is later used to build
        // the default share text.
        if (defaultColor == -1) {
            defaultColor = ThemeHelper.getThemeColor(this);
        }

        boolean statusInProgress = false;

        // Restore the saved state
        if (savedInstanceState != null) {
            // Restores the track info dialog, status text and refresh flags saved by
            // onSaveInstanceState; the same keys must be used there.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                statusInProgress = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setStatusText(trackTitle);
            }

            refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process an incoming initial track request
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent carries no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean launchedFromMediaControl = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading, no second load is started; the result arrives by
        // broadcast once onStart has registered the receivers.
        if (!Audio269596_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269596_track_types, R.array.Audio269596_track_files);

            if (playlistExpandable) {
                // Load the saved playlist
                needRefreshAction = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; the age drops to 0 while the
                // track info dialog is showing or a lookup is pending.
                long loadMaxAge = 86400000; // one day
                if (showingTrackInfo || statusInProgress) {
                    loadMaxAge = 0;
                }
            loadPlaylist(loadMaxAge);
            } else {
                // Build the playlist from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269596/playlist_23";
                // A playlist that is not expandable is built directly from the four resource
                // arrays and shown at once, with no manager round trip.
                expander = expander.addTracks(this,
                            R.array.Audio269596_track_files,
                            R.array.Audio269596_track_titles,
                            R.array.Audio269596_track_descriptions,
                            R.array.Audio269596_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // On a fresh launch the flags are worked out again; after recreation the saved values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269596_track_types, R.array.Audio269596_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running from before recreation shows its refresh progress again.
            if (Audio269596_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Kept for the comparison in onPause.
            lastRotation = display.getRotation();
        }
    }

    /*
     * Create Dialogs
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds dialog 2, the track info dialog, and dialog 3, the indeterminate "getting info"
        // progress; each is built once per id until removeDialog drops it, and onPrepareDialog
        // fills or starts it on every showing.
        LayoutInflater factory;
        Dialog.OnClickListener btnListener;
        Dialog.OnCancelListener cancelListener;
        Context ctx;
        Dialog dialog;

        switch (id) {
        case 2: // Track info
            factory = LayoutInflater.from(Audio269596.this);
            // Stored in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
            // child views.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(Audio269596.this);

            btnListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick (DialogInterface dialog, int which) {
                    // Both the OK button and a cancel clear showingTrackInfo, so the dialog is not
                    // shown again after recreation.
                    showingTrackInfo = false;
                }
            };

            cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel (DialogInterface dlg) {
                    showingTrackInfo = false;
                }
            };

            dialog = builder.setTitle(R.string.track_info_dialog_title)
                           .setView(trackInfoView)
                           .setPositiveButton(android.R.string.ok, btnListener)
                           .setOnCancelListener(cancelListener)
                           .create();
            break;
        case 3: // Getting track info
            ctx = Audio269596.this;
            ProgressDialog progressDialog = new ProgressDialog(ctx);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel (DialogInterface dlg) {
                    // Cancelling the progress dialog stops the running lookup with interruption,
                    // forgets the pending item and drops the dialog so the next lookup builds a
                    // fresh one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            };

            progressDialog.setOnCancelListener(cancelListener);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // With the share action enabled the item is always shown in the toolbar with the share
        // icon; otherwise it is removed.
        if (showShareAction) {
            MenuItem searchItem = (MenuItem) menu.findItem(R.id.share);
            if (searchItem != null) {
                searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (searchItem != null) {
                    searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    searchItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible; a progress request made
        // earlier is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionPending) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Playback is stopped when the activity is finishing, but not while it is being recreated,
        // since retainingInstance is true only during a configuration change.
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent((audioService).getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        /*
         * Release the track info task so it doesn't hold onto a reference to the activity
         */
        if (trackInfoTask != null) {
            // Cancelling and dropping the track info task ends its hold on this activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            processed = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before the rebuild so refreshList can restore it when
            // the expanded playlist arrives.
            saveScrollPosition();
            expandPlaylist();
            getSoundboardEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Refresh", "Audio269596");
            processed = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
        case R.id.share:
            String title = "";

            // While the service is active the share text uses its now-playing text, skipped when
            // it is empty or the no-track text, followed by the URI of a remote current item.
            if (audioService != null && audioService.isActive()) {
                // Add the current track name, if there is one
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                    title += getString(R.string.listening_to, trackName);
                }

                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item1.uri;
                }
            } else {
                // Use the playlist's current track
                if (playlist != null) {
                    // Without an active service the playlist's current item is described instead;
                    // an index of -1 leaves the text empty.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        title = buildNowPlayingText(currentItem);
                    }
                }
            }

            // Use default text if no text derived from metadata
            if (title.length() == 0) {
                // Empty text falls back to listening_to with the theme name for the default
                // colour.
                title = getString(R.string.listening_to, ThemeHelper.getThemeName(this, defaultColor));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

            processed = true;
            break;
        case R.id.shuffle_mode_on:
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            processed = false;
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            processed = false;
            break;
        case R.id.repeat_mode_off:
            // Each repeat mode item needs a playlist; without one it is not marked processed and
            // goes to the superclass.
            if (playlist != null) {
                RepeatMode repeatMode = RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                processed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                processed = true;
            }
            break;
        default:
            ;
            break;

        }

        // Items handled here return true; anything else is passed to the superclass.
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A playing service is stopped when the activity pauses with an unchanged rotation, so
        // leaving the screen ends playback while a rotation does not. For example, created at
        // rotation 0 and paused at 0 it stops; paused after turning to 1 it plays on, and the new
        // instance records 1.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                // If the orientation is unchanged, this isn't a rotation,
                // so stop AudioService
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (lastRotation == rotation) {
                        Intent intent = new Intent((audioService).getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        saveScrollPosition();
        // Cleared so that only a retain call made after this pause marks the next destroy as a
        // recreation.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View v;

        switch (id) {
        case 2: // Track info
            // Each section of the dialog (artist, album, year, status, description) has a heading,
            // a divider and a text view; all three are shown when the field is non-empty and
            // hidden otherwise, and any missing view is simply skipped.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;

                // Set the dialog title & description based on the results
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title is replaced by the no-title text, so the title line
                    // is never blank.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                v = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out; scrolling straight away would act on the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3: // Getting track info
            // Starts a lookup for the pending item: live streams query their stream info, asset
            // tracks read the file from the assets, and other tracks read their URI. Each task
            // reports back through a listener that ends in showTrackInfo.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                // Live streams are queried only when isNewBadHtml returns true. Otherwise the
                // info is shown at once without metadata.
                if (item.type.isLiveStream()) {
                    // A live stream already stored as lastBadHtml skips the query and shows the
                    // dialog without metadata.
                    if (isNewBadHtml(item.uri)) {
                        // Retrieve the stream metadata asynchronously
                        pendingTrackInfoItem = item;

                        Downloader.DownloadListener listener = new Audio269596TrackDownloadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoCallback listener = new Audio269596TrackInfoLoadedCallback(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String asset = item.uri;
                            String subfolder = playlist.folder;
                            // The playlist folder prefixes the asset path when set; for example,
                            // folder clips with URI a.mp3 opens clips/a.mp3, and an empty folder
                            // opens a.mp3.
                            String path = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + asset : asset;

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // No pending item, for example after a restore, means there is nothing to fetch,
                // so the progress dialog is removed in a posted runnable rather than during its
                // own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Checks the repeat submenu entry that matches the current mode; a missing submenu or item
        // is skipped.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;

                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }

                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * START - Code that supports the requirement of Android 6.0 (API 23) to explicitly allow the
     * user to grant a permission related to writing to external storage.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ones used by startRingtoneFlow; a granted first result sets
        // the pending row as ringtone, notification or alarm sound, and a denial does nothing.
        switch (requestCode) {
            case 1: // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2: // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3: // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on every result, granted or not.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }
    /*
     * END - Code that supports the requirement of Android 6.0 (API 23) to explicitly allow the
     * user to grant a permission related to writing to external storage.
     */

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettings; with the
        // permission now held the stored request restarts the ringtone flow, otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    startRingtoneFlow(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs after onPause during a
     * configuration change, and cleared again in onPause; onDestroy and onUserLeaveHint skip
     * stopping playback while it is true.
     */
    private boolean retainingInstance;

    @Override
    protected void onRestart () {
        super.onRestart();

        // Reload or rebuild an expandable playlist depending on the playlist manager's status
        if (playlistExpandable) {
            // An expandable playlist is refreshed on return: after an expansion it is expanded
            // again, after a save it is loaded with a one-day max age, and any other status
            // triggers nothing.
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio269596_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000; // one day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onResume () {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Remember that the activity is being recreated so playback isn't stopped
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a change made elsewhere takes effect when the screen comes
        // back.
        repeatMode = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so starts and stops keep exactly one registration each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269596.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is busy
        if (playlistExpandable) {
            // The playlist is saved on every stop unless the manager is already saving.
            if (!Audio269596_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            // Only the binding is released; audioService keeps pointing at the service until
            // onDestroy.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again lazily after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress so it is not left expanded while the activity is stopped.
        hideRefreshMenu();
    }

    @Override
    protected void onUserLeaveHint() {
        // Stop playing
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
    }

    /*
     * Context Menu
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id for the action and its item id for the row position;
        // onContextItemSelected decodes both, so the two must agree. Invalid positions get no
        // menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            // Set the title as the item text
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with telephony; notification, alarm and
        // share depend only on their flags.
        if (showRingtoneOption && isPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem menuItem) {
        final int id = menuItem.getItemId();
        // An item id of -1 carries no row position, so the superclass handles it.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1: // Ringtone
                if (!showRingtoneOption) {
                    break;
                }

                // Each of the three sound entries goes straight to the storage permission flow
                // when system settings can be written, and otherwise first asks for that right.
                if (canWriteSettings()) {
                    startRingtoneFlow(1, id);
                } else {
                    requestWriteSettings(1, id);
                }

                break;
            case 2: // Notification sound
                if (!showNotificationOption) {
                    break;
                }

                if (canWriteSettings()) {
                    startRingtoneFlow(2, id);
                } else {
                    requestWriteSettings(2, id);
                }

                break;
            case 3: // Alarm sound
                if (!showAlarmOption) {
                    break;
                }

                if (canWriteSettings()) {
                    startRingtoneFlow(3, id);
                } else {
                    requestWriteSettings(3, id);
                }

                break;
            case 4: { // Share
                // The shared text is the track's now-playing text, or the themed default when that
                // is empty; missing playlists or items show an error toast and no chooser opens.
                String title = "";
                String message = "";
                Intent intent = null;

                if (!showShareOption) {
                    break;
                }

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        message = buildNowPlayingText(audioItem);

                        title = message;

                        // Use default text if no text derived from metadata
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to, ThemeHelper.getThemeName(this, defaultColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                    } else {
                        message = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }

                break;
            }
            // Stores the row's item and opens the progress dialog, whose preparation starts the
            // matching lookup task.
            case 6: // Track info
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem1 = playlist.getItem(id);
                if (audioItem1 != null) {
                    pendingTrackInfoItem = audioItem1;
                    showDialog(3);
                }

                break;
            case 11: // Play after caching
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem2 = playlist.getItem(id);
                if (audioItem2 != null && audioItem2.isCacheable() && !audioItem2.type.isLiveStream()) {
                    // Each download gets a fresh request code so its PendingIntent is not merged
                    // with another row's.
                    int requestCode = IdGenerator.nextId();
                    String audioItemTitle = audioItem2.title;

                    // Create an intent to play the audio item when the download completes
                    Intent audioIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                    audioIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", id);
                    audioIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    if (playlist != null) {
                        audioIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
                    }
                    audioIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269596_PlaylistManager.getNamePrefix());
                    if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                        audioIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", audioItemTitle);
                    }

                    // Create an intent to load the saved playlist
                    Intent loadIntent = Audio269596_PlaylistManager.createLoadIntent(this, "Audio269596_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                    audioIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                    // Send the download to the cache
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            // With the cache service bound the download starts directly with the
                            // play intent attached; otherwise an explicit DOWNLOAD intent with
                            // autoplay on carries the same PendingIntent to a freshly started
                            // cache service.
                            audioCacheService.startDownload(audioItem2.uri, false, true, pendingIntent);
                        } else {
                            Intent startServiceIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startServiceIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem2.uri);
                            startServiceIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                            startServiceIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(startServiceIntent);
                        }

                        getSoundboardEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio269596");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            case 12: // Cache
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(id);
                // Only cacheable tracks that are not live streams are downloaded; through the
                // bound service or, when it is not bound, through a DOWNLOAD intent with autoplay
                // off.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent cacheServiceIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                        cacheServiceIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                        startService(cacheServiceIntent);
                    } else {
                        audioCacheService.download(audioItem.uri);
                    }
                }

                break;
            case 13: // Stop caching
                // Stopping a download needs the bound cache service; without it the entry does
                // nothing.
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                AudioItem audioItem3 = playlist.getItem(id);
                if (audioItem3 != null) {
                    audioCacheService.cancelDownload(audioItem3.uri);
                }

                break;
            case 14:
            // Both play groups go through playTrack and log the same play event as a row tap.
            case 15: // Play
                playTrack(id);

                getSoundboardEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269596");
                break;
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(servicePlaylist);
                    // Pause, stop and reset act on the service only when the row is the current
                    // track of the playlist the service is playing.
                    boolean isCurrentTrack = isPlaylistPlaying && playlist.isCurrentIndex(id);

                    if (isPlaylistPlaying && isCurrentTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(servicePlaylist);
                    boolean isCurrentTrack = isPlaylistPlaying && playlist.isCurrentIndex(id);

                    if (isPlaylistPlaying && isCurrentTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            case 18: // Reset
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(servicePlaylist);
                    boolean isCurrentTrack = isPlaylistPlaying && playlist.isCurrentIndex(id);

                    boolean redraw = false;

                    if (isPlaylistPlaying && isCurrentTrack) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        // The current track is rewound to the start and its cache progress reset;
                        // for any other row only the cache progress is reset, and that needs the
                        // cache service.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(id), 0);
                        }

                        redraw = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(id), 0);
                            redraw = true;
                        }
                    }

                    // The list is redrawn only when something was reset.
                    if (redraw) {
                        // Update the UI to reflect the new status
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case 19: // Remove from cache
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem4 = playlist.getItem(id);

                if (audioItem4 != null) {
                    // Without a bound cache service the deletion is sent as a DELETE intent to a
                    // freshly started cache service.
                    if (audioCacheService == null) {
                        Intent cacheServiceIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem4.uri);
                        startService(cacheServiceIntent);
                    } else {
                        audioCacheService.deleteCache(audioItem4.uri);
                    }
                }

                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group, even one that did nothing, consumes the selection.
        return true;
    }

    /*
     * Implement View.OnClickListener to handle user interaction with the
     * playlist controls
     */
    @Override
    public void onClick(View view) {
        // Handles the transport buttons: play, pause and stop go to the connected service, while
        // previous and next move the service only when it plays this playlist and otherwise just
        // move the local selection and redraw.
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play restarts from the playlist's current index, or from 0 when there is no
                // playlist.
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

                // Start the service
                startService(intent);

                getSoundboardEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269596");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent((audioService).getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent((audioService).getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent((audioService).getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // When the service is not on this playlist only the highlighted row moves; nothing
                // starts playing.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent((audioService.getNextAction()), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            boolean isSuffleMode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
            Playlist.ShuffleMode playlistMode = null;
            String message = "";

            if (isSuffleMode) {
                playlistMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // showing a toast for the new mode.
            RepeatMode repeatMode = getRepeatMode();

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

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void clearTrackInfo() {
        // onSaveInstanceState writes GettingTrackInfo only while pendingTrackInfoItem is non-null,
        // so clearing it here keeps the item out of the saved state.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void buildTrackInfoDescription() {
        // The next showDialog(2) runs onCreateDialog again, which inflates a new trackInfoView and
        // replaces the field.
        removeDialog(2);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void refreshTrackInfoView() {
        // onPrepareDialog posts scrollTo(0, trackInfoScrollY) when a description is shown, so a
        // zero here takes effect on the next preparation.
        trackInfoScrollY = 0;
    }

}
