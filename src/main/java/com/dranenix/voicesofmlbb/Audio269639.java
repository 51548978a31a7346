/*
 * Drives a soundboard screen that lists audio tracks in a RecyclerView and sends play, pause,
 * stop, previous and next requests to a bound AudioService as intents. The playlist is either
 * built straight from four resource arrays in onCreate or, when those arrays make it expandable,
 * loaded and expanded by Audio269639_PlaylistManager; that manager's broadcasts reach
 * PlaylistManagerReceiver, which swaps the shared playlist field and calls updateListView. onStart
 * binds the playback service and registers three local broadcast receivers. onStop unbinds them
 * and unregisters them, and saves an expandable playlist unless one is already being saved, so all
 * of that state is rebuilt on every start. Row context menus set ringtone, notification or alarm
 * sounds through two permission steps before SetRingtoneService is started, and a track-info
 * dialog is filled by background tasks whose results come back through showTrackInfoDialog.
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

import com.dranenix.voicesofmlbb.CacheItem.CacheState;
import com.dranenix.voicesofmlbb.Playlist.AdvanceReason;
import com.dranenix.voicesofmlbb.Playlist.PlaylistExpander;
import com.dranenix.voicesofmlbb.Playlist.PlaylistSource;
import com.dranenix.voicesofmlbb.Playlist.RepeatMode;
import com.dranenix.voicesofmlbb.Playlist.ShuffleMode;
import com.dranenix.voicesofmlbb.PlaylistAdapter.ContextMenuListener;
import com.dranenix.voicesofmlbb.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and item-context-menu listener. updateListView passes
 * it three times to the PlaylistAdapter constructor, so row taps arrive in onItemClick and row
 * long-presses in onCreateItemContextMenu.
 */
public class Audio269639 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {

    /**
     * Created in onCreate. layoutManager also backs saveScrollPosition and restoreScrollPosition,
     * which both skip their work while it is null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean isEnabled = true;
    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The playlist this screen shows. It is replaced as a whole by PlaylistManagerReceiver, and by
     * onServiceConnected when the service already holds a matching playlist, so code that keeps a
     * reference to it can end up holding a superseded instance.
     */
    private Playlist playlist;
    /**
     * -1 means nothing is pending. handleStorageAction and handleWriteSettingsAction store the
     * ringtone request type (1, 2 or 3) and the row index here so the permission callbacks can
     * finish the request later; each cancel, denial and completion path puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;
    /**
     * Overwritten from PodcastPreferences in each onStart, so this initial value only lasts until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by setRepeatMode and reused, so quick repeat-mode taps replace the text of one
     * toast instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * isBound turns true only inside onServiceConnected. bindRequested stops onStart from calling
     * bindService a second time while a bind is still in flight. onStop clears both after
     * unbinding.
     */
    private boolean isBound = false;
    private boolean bindRequested = false;
    /**
     * Null until the service connects and again after onDestroy, which is why nearly every use
     * below checks it first.
     */
    private AudioService audioService;
    /**
     * Connection for the playback service. On connect it reconciles the service's playlist with
     * this screen's playlist and then runs an auto-play request that may have arrived before the
     * service was ready.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The AudioService instance is taken from the binder's serviceReference holder; a
            // binder of any other type would fail this cast.
            Audio269639.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio269639.this.isBound = true;

            // While the playlist is still loading (null), nothing is reconciled, and an auto-play
            // request stays set for updateListView to run once the playlist arrives.
            if (Audio269639.this.playlist != null && Audio269639.this.audioService != null) {
                Playlist servicePlaylist = Audio269639.this.audioService.getPlaylist();

                // An empty or missing service playlist is replaced by this screen's playlist, with
                // player type 1 and auto-play turned off, so the hand-over alone starts nothing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio269639.this.audioService.setPlaylist(Audio269639.this.playlist);
                    Audio269639.this.audioService.playerType = 1;
                    Audio269639.this.audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent playlist, per matches, the
                    // service's instance is adopted both here and in the adapter, so the rows show
                    // the service's current index and state. A playlist that does not match is
                    // left in the service untouched.
                    if (Audio269639.this.playlist.matches(servicePlaylist)) {
                        Audio269639.this.playlist = servicePlaylist;
                        Audio269639.this.audioService.playerType = 1;
                        Audio269639.this.audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio269639.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit AutoPlayTrack index wins over pendingAutoPlay, which would start at
                // track 0. Both flags are cleared afterwards so the request runs only once, even
                // if the service reconnects.
                if (Audio269639.this.autoPlayTrack >= 0) {
                    Audio269639.this.playTrack(Audio269639.this.autoPlayTrack);
                    Audio269639.this.autoPlayTrack = -1;
                    Audio269639.this.pendingAutoPlay = false;
                } else {
                    if (Audio269639.this.pendingAutoPlay) {
                        Audio269639.this.playTrack(0);
                        Audio269639.this.pendingAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only isBound is cleared; audioService keeps its reference, and the next onStart
            // binds again because bindRequested is also false after onStop.
            Audio269639.this.isBound = false;
        }
    };
    /**
     * Set only through cacheConnection. While cacheService is null, the cache actions in
     * onContextItemSelected fall back to starting AudioCacheService with DOWNLOAD or DELETE
     * intents, except cancel, which then does nothing.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * On connect it points the cache service at the shared audio_cache.dat file and passes this
     * screen's own cache file name, Audio269639_cache.dat, to mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio269639.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio269639.this.cacheBound = true;

            Audio269639.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio269639.this.cacheService.mergeAndDelete("Audio269639_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Audio269639.this.cacheBound = false;

            Audio269639.this.playlistLoaderTask = null;
        }
    };
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
     * the null check in onStart is what stops a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Feature switches for the row context menu. onCreateItemContextMenu adds only the enabled
     * entries, and onContextItemSelected ignores groups whose switch is off. shareAsAction decides
     * in onCreateOptionsMenu whether the toolbar keeps its Share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareAsAction = false;
    /**
     * Holds the visibility the next blink run will apply. Each run sets the time view to VISIBLE
     * (0) or INVISIBLE (4) and then flips the flag, so two runs make one full blink.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (Audio269639.this.currentTimeView != null) {
                Audio269639.this.currentTimeView.setVisibility(Audio269639.this.blinkVisible ? 0 : 4);

                Audio269639.this.blinkVisible = !Audio269639.this.blinkVisible;
            }
        }
    });
    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Reschedules itself on the seek bar every 1000 ms only while the service reports
            // playing, so the loop ends on its own once playback stops. A position of -1 shows
            // "0:00" instead of formatting -1.
            if (Audio269639.this.audioService != null) {
                if (Audio269639.this.seekBar != null) {
                    int position = Audio269639.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio269639.this.seekBar.setProgress(position);
                        Audio269639.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio269639.this.seekBar.setProgress(position);
                        Audio269639.this.setCurrentTimeText("0:00");
                    }

                    if (Audio269639.this.audioService.isPlaying()) {
                        Audio269639.this.seekBar.postDelayed(Audio269639.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Looked up lazily with findViewById and cached. onStop nulls trackTitleView and seekBar, and
     * playTrack nulls trackTitleView, so those two are looked up again afterwards.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cancelled and dropped in onStop so it does not keep running against a stopped screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Display rotation captured at the end of onCreate. onPause compares the current rotation with
     * it to decide whether to stop playback.
     */
    private int startRotationValue = -1;
    /**
     * Updated by onToolbarSwatchReady except when the swatch is -1.
     */
    private int toolbarSwatch;
    /**
     * -1 means no request. Read from the launching intent's AutoPlayTrack extra in onCreate and
     * consumed by onServiceConnected or updateListView, whichever first has both a playlist and a
     * connected service.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs before onDestroy when the activity
     * is recreated for a configuration change, so onDestroy and onUserLeaveHint then leave
     * playback running. onPause resets it to false.
     */
    private boolean isRetaining;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager. It
     * decides whether the playlist is loaded and saved through Audio269639_playlist.json and
     * whether onRestart checks the manager's status. It survives recreation through the saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and refilled in each
     * onPrepareDialog.
     */
    private View dialogView;
    /**
     * The track-info dialog's contents and scroll offset. They are kept as fields and saved in
     * onSaveInstanceState so a recreated activity can refill the dialog; a null or empty value
     * hides that section in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. It is non-null while dialog 3 is up and is saved as
     * GettingTrackInfo. After recreation its presence makes onCreate pass a max age of 0 to
     * loadPlaylist.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task. It is cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from another thread is seen by the UI thread. isNewHtml compares a
     * live-stream URI with it to decide between fetching info and showing an empty result straight
     * away.
     */
    volatile String lastBadHtml;
    /**
     * refreshMenuItem exists only after the options menu is built. Until then
     * startRefreshAnimation records the request in showRefreshProgress, and onCreateOptionsMenu
     * replays it. needRefreshAction decides whether the Refresh item is kept in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean showRefreshProgress;
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfoDialog shows dialog 2 until the user dismisses it. It is
     * saved so a recreated activity knows the dialog was open, and it also makes onCreate load the
     * playlist with a 0 max age.
     */
    boolean showingTrackInfo;
    /**
     * The last status or error text shown in the title view, saved and shown again after
     * recreation.
     */
    private String statusText;
    private PlaylistHolder playlistLoaderTask;

    private int unsetFlagA = -536870913;
    private int unsetFlagB = -536870913;
    /**
     * -1 until onCreate fills it from ThemeHelper. It also names the theme in the fallback share
     * text.
     */
    int themeColor = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269639_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The same category string that every Analytics.logEvent call in this class passes.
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
     * Request code 50 is the return from the system Write Settings screen opened by
     * handleWriteSettingsAction. If the app may now write settings, the pending ringtone request
     * goes on to the storage-permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestItem != -1) {
                    handleStorageAction(this.pendingRequestCode, this.pendingRequestItem);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestItem = -1;
            }
        }

        // The superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Handles the player control buttons. Play hands the whole playlist to the service and starts
     * at the playlist's current index. Prev and next go through the service only when it already
     * holds this playlist; otherwise they just move the local selection and redraw the rows.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service's playlist is replaced on every Play press, so pressing Play
                    // here always switches the service over to this screen's playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;

                    // The intent targets whatever class the connected service instance has, with
                    // the action string the service itself reports, so the command reaches the
                    // same service this screen is bound to.
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269639");
                }
            } else {
                if (id == R.id.pause) {
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass()));
                    }
                } else {
                    if (id == R.id.stop) {
                        if (this.audioService != null) {
                            startService(new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass()));
                        }
                    } else {
                        if (id == R.id.prev) {
                            // isPlayingPlaylist is false whenever audioService is null, so the
                            // service branch never runs without a connected service.
                            boolean playingPlaylist = isPlayingPlaylist();

                            if (playingPlaylist) {
                                startService(new Intent(this.audioService.getPreviousAction(), null, this,
                                        this.audioService.getClass()));
                            } else {
                                // Only the local selection moves and the rows are redrawn; nothing
                                // plays until Play is pressed or a row is tapped.
                                if (this.playlist != null) {
                                    this.playlist.previous();

                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // Mirrors the prev branch, but advances with AdvanceReason.MANUAL so
                            // the playlist can tell a user skip from an automatic advance.
                            if (id == R.id.next) {
                                boolean playingPlaylist = isPlayingPlaylist();

                                if (playingPlaylist) {
                                    startService(new Intent(this.audioService.getNextAction(), null, this,
                                            this.audioService.getClass()));
                                } else {
                                    if (this.playlist != null) {
                                        this.playlist.next(AdvanceReason.MANUAL);

                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (id == R.id.indicator_shuffle) {
                                    ShuffleMode shuffleMode = getShuffleMode();
                                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                                        shuffleMode = ShuffleMode.SHUFFLE;
                                        getString(R.string.audio_shuffle_is_on);
                                    } else {
                                        shuffleMode = ShuffleMode.SEQUENTIAL;
                                        getString(R.string.audio_shuffle_is_off);
                                    }

                                } else {
                                    // Each tap moves the mode one step around the cycle OFF,
                                    // ONE_TRACK, ALL_TRACKS and back to OFF. setRepeatMode stores
                                    // the choice and shows the matching toast.
                                    if (id == R.id.indicator_repeat) {
                                        RepeatMode repeatMode = getRepeatMode();
                                        switch (repeatMode) {
                                            default:
                                                break;
                                            case ALL_TRACKS:
                                                repeatMode = RepeatMode.OFF;
                                                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                                                break;
                                            case OFF:
                                                repeatMode = RepeatMode.ONE_TRACK;
                                                setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                repeatMode = RepeatMode.ALL_TRACKS;
                                                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                                                break;
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * The group id picks the action and the item id carries the row position, as set up in
     * onCreateItemContextMenu. Groups 1 to 3 set ringtone, notification and alarm sounds, 4
     * shares, 6 fetches track info, and 11 to 19 drive caching and per-row playback. Any other
     * group goes to the superclass; handled groups return true even when their checks let nothing
     * happen.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row, so the superclass handles it.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            boolean logPlay = false;

            Intent intent = null;
            String label = null;

            switch (groupId) {
                case 1:
                    // When the app may not write system settings, the request first detours
                    // through handleWriteSettingsAction and comes back through onActivityResult;
                    // otherwise it goes straight to the storage-permission step. Codes 1, 2 and 3
                    // are kept through both steps, and 3 becomes type 4 only when setAsRingtone is
                    // finally called.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStorageAction(1, itemId);
                        } else {
                            handleWriteSettingsAction(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStorageAction(2, itemId);
                        } else {
                            handleWriteSettingsAction(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStorageAction(3, itemId);
                        } else {
                            handleWriteSettingsAction(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            // The row position from the item id is looked up in the current
                            // playlist; a null item gets an error toast instead of a share.
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                label = formatTrackLabel(audioItem);
                                if (label.length() == 0) {
                                    label = getString(R.string.listening_to,
                                            ThemeHelper.getThemeName(this, this.themeColor));
                                }

                                // The label is offered as plain text to any app that accepts
                                // ACTION_SEND.
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", label);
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
                default:
                    return super.onContextItemSelected(item);
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingTrackItem to decide which info task to start.
                            this.pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        // Only cacheable items that are not live streams can be downloaded and
                        // played; any other row makes this case do nothing.
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                            // A fresh request code keeps this PendingIntent distinct from earlier
                            // ones: PendingIntents that differ only in extras are otherwise
                            // treated as the same, and flag 0 would hand back the old one with its
                            // old extras.
                            int requestCode = IdGenerator.nextId();
                            Playlist playlist = this.playlist;
                            // The row title travels as an extra only when it is non-empty.
                            String titleOverride = audioItem.title;

                            intent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this,
                                    AudioService.class);

                            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (playlist != null) {
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio269639_PlaylistManager.getActionPrefix());
                            if ((titleOverride != null) && (!titleOverride.isEmpty())) {
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", titleOverride);
                            }

                            // The play intent also carries a PendingIntent that asks the playlist
                            // manager to load Audio269639_playlist.json, giving the receiving
                            // service a way to rebuild this screen's playlist.
                            Intent loadIntent = Audio269639_PlaylistManager.createLoadIntent(this,
                                    "Audio269639_playlist.json");
                            PendingIntent
                                    playlistLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                    playlistLoadIntent);

                            // The play intent is wrapped and given to the cache service together
                            // with the download request. When the cache service is not bound, the
                            // same request is sent as a DOWNLOAD intent with AUTOPLAY true and the
                            // wrapped intent attached.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    startService(intent);
                                }
                                // Counted as a play for analytics at the moment the download is
                                // requested.
                                logPlay = true;
                            } else
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Download only: the same cacheable, non-live filter as group 11, but with no play
                // intent and AUTOPLAY false on the fallback intent.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                            if (this.cacheService != null)
                                this.cacheService.download(audioItem.uri);
                            else {
                                intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                case 13:
                    if ((this.playlist != null) && (this.cacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null)
                            this.cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Deletes the cached copy of the row, through the bound service or a DELETE
                // intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.cacheService != null)
                                this.cacheService.deleteCache(audioItem.uri);
                            else {
                                intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;
                // Both groups play the row directly through playTrack.
                case 14:
                case 15:
                    playTrack(itemId);
                    logPlay = true;
                    break;
                // Pause (16), stop (17) and restart (18) act on the service only when it holds
                // this playlist and the row is its current track, so a menu opened on another row
                // cannot pause or stop what is playing.
                case 16:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean isCurrentTrack = (this.playlist.matches(this.audioService.getPlaylist()))
                                && (this.playlist.isCurrentIndex(itemId));
                        if (isCurrentTrack) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);

                            intent = new Intent(this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean isCurrentTrack = (this.playlist.matches(this.audioService.getPlaylist()))
                                && (this.playlist.isCurrentIndex(itemId));
                        if (isCurrentTrack) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);

                            intent = new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Seeks the current track back to 0 and also resets the cached progress of any row
                // to 0 when the cache service is bound. The rows are redrawn only if one of these
                // happened; with no cache service and a row that is not current, nothing changes.
                case 18:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean isCurrentTrack = (this.playlist.matches(this.audioService.getPlaylist()))
                                && (this.playlist.isCurrentIndex(itemId));
                        if (isCurrentTrack) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);

                            this.audioService.seekTo(0);

                            if (this.cacheService != null) {
                                this.cacheService.setCacheProgress(this.playlist.getUri(itemId), 0);
                            }

                            isCurrentTrack = true;
                        } else {
                            if (this.cacheService != null) {
                                this.cacheService.setCacheProgress(this.playlist.getUri(itemId), 0);

                                isCurrentTrack = true;
                            }
                        }

                        if (isCurrentTrack) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }

            // One analytics event per play-type action (groups 11, 14 and 15).
            if (logPlay) {
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269639");
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list and restores dialog, status and refresh state from the saved bundle. It
     * then gets the playlist one of three ways: if the manager is already loading, it waits for
     * its broadcast; if the arrays make the playlist expandable, it requests a load; otherwise it
     * builds the playlist from the arrays and shows it at once.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any onStart, which registers the receivers with this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269639_activity_title);

        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        // Rows do not change the RecyclerView's own size, so the size does not have to be measured
        // again when the adapter data changes.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Filled only once, so a value set before onCreate is kept.
        if (this.themeColor == -1) {
            this.themeColor = ThemeHelper.getThemeColor(this);
        }

        boolean hasTrack = false;

        // Only present after recreation. The keys match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            // A saved pending item means an info fetch was interrupted; hasTrack then sets the
            // load age below to 0.
            hasTrack = this.pendingTrackItem != null;

            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status message is shown again right away.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                showStatusText(this.statusText);
            }

            // Restores whether the refresh spinner must start once the menu exists, whether the
            // Refresh item is wanted, and whether the playlist is expandable.
            this.showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launcher named no track. Otherwise the index is played once both the
            // playlist and the service exist.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;

        // A load already running in the manager is not started again; its result arrives through
        // PlaylistManagerReceiver.
        boolean isManagerActive = Audio269639_PlaylistManager.isLoading(this);

        if (!isManagerActive) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269639_track_types,
                    R.array.Audio269639_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // The max age is 86400000 ms, which is 24 hours, so a saved playlist file up to a
                // day old is accepted. While the track-info dialog is showing or being fetched,
                // the age limit passed is 0 instead.
                loadPlaylist(this.showingTrackInfo || hasTrack ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built in place from the four resource arrays under
                // the fixed id "Audio269639/playlist_75", with the stored repeat mode and the
                // current shuffle mode, and shown immediately.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.id = "Audio269639/playlist_75";

                PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
                        R.array.Audio269639_track_files, R.array.Audio269639_track_titles,
                        R.array.Audio269639_track_descriptions, R.array.Audio269639_track_types);
                resourceExpander.source = PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();

                this.playlist = resourceExpander.build();
                updateListView();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the flag
            // restored from the bundle stands.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269639_track_types,
                        R.array.Audio269639_track_files);

                this.needRefreshAction = this.playlistExpandable;
            }

            // The refresh spinner resumes if an expansion is already in progress.
            if (Audio269639_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time becomes the reference that onPause compares against.
        WindowManager windowManager = (WindowManager) getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            this.startRotationValue = display.getRotation();
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress dialog shown while
     * info loads. Both are built once here and filled in onPrepareDialog each time they are shown.
     */
    protected Dialog onCreateDialog(int id) {
        Object dialog = null;

        switch (id) {
            case 2:
                // Inflated with no parent because AlertDialog.Builder.setView attaches it.
                this.dialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing the dialog with OK or by cancelling clears
                                // showingTrackInfo, so the dialog is not brought back after
                                // recreation.
                                Audio269639.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio269639.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                // Indeterminate because the info tasks report no progress.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling stops the running info task, forgets the item and removes the dialog,
                // so the next showDialog(3) builds a fresh one. A cancel with no task running
                // leaves everything as it is.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        if (Audio269639.this.trackInfoTask != null) {
                            Audio269639.this.trackInfoTask.cancel(true);
                            Audio269639.this.trackInfoTask = null;
                            Audio269639.this.pendingTrackItem = null;

                            Audio269639.this.removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return (Dialog) dialog;
    }

    /**
     * Trims the inflated menu to this screen's features and keeps the Refresh item, so a refresh
     * requested before the menu existed can start its spinner now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (this.shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps Share in the toolbar instead of
                // the overflow menu.
                shareItem.setShowAsAction(2);

                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping the item here lets startRefreshAnimation expand its action view; when the item
        // is removed, refreshMenuItem is nulled so the spinner calls become flag updates only.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.showRefreshProgress)
                startRefreshAnimation();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback only when the activity is not being retained; during a configuration change
     * isRetaining is true and the service keeps playing.
     */
    public void onDestroy() {
        if ((this.audioService != null) && (!this.isRetaining) && (this.audioService.isPlaying())) {
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

            startService(intent);
        }

        // Cancelling with true may interrupt the fetch thread. The item is dropped as well, so the
        // state does not point at a dead task.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;

        // There is no unbind here because onStop already unbound the service; the reference is
        // simply dropped.
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for each item handled here, since updateListView doubles as the handled flag,
     * and otherwise defers to the superclass. Repeat items fall through to the superclass when
     * there is no playlist yet.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean updateListView = false;
        RepeatMode repeatMode;

        switch (id) {
            // Repeat changes made from the menu pass a null message and show no toast, unlike the
            // repeat indicator button.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    updateListView = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    updateListView = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    updateListView = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                break;
            }
            // The scroll row is saved first because the expansion result replaces the list and
            // updateListView restores the saved row.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269639");

                updateListView = true;
                break;
            // Only shows a toast; the list is not moved.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                updateListView = true;
                break;
            // Sends the stop action to the service when one is connected; the item counts as
            // handled even with no service.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                updateListView = true;
                break;
            // Prefers the service's now-playing text when the service is active, ignoring the
            // no_track placeholder, and appends a space and the URI for remote items. Without an
            // active service it formats the playlist's current item. If the text is still empty,
            // it says the user is listening to the theme name.
            case R.id.share:
                String label = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying
                            .equals(getString(R.string.no_track)))) {
                        label = getString(R.string.listening_to, nowPlaying);
                    }

                    // A remote item's URI is added after the now-playing text, or on its own when
                    // that text was empty or was the placeholder.
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if ((item2 != null) && (item2.isRemote())) {
                        if (label.length() > 0) {
                            label = label + " ";
                        }

                        label = label + item2.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = this.playlist.getCurrentItem();

                    label = formatTrackLabel(audioItem);
                }

                if (label.length() == 0) {
                    label = getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");

                intent.putExtra("android.intent.extra.TEXT", label);

                startActivity(intent);

                updateListView = true;
                break;
            default:
                break;
        }

        return updateListView || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when leaving the screen, but only if music is playing and the rotation
     * matches the one seen in onCreate. For example, starting at rotation 0 and pausing at 0 stops
     * the service, while pausing at rotation 1 is taken as a rotation and playback continues.
     */
    public void onPause() {
        super.onPause();

        if ((this.audioService != null) && (this.audioService.isPlaying())) {
            WindowManager windowManager = (WindowManager) getSystemService("window");
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (this.startRotationValue == rotation) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());

                    startService(intent);
                }
            }
        }

        // Saved on each pause so updateListView can scroll back to the same row.
        saveScrollPosition();

        // Reset here so isRetaining only covers the stretch between a retain call and the
        // following destroy.
        this.isRetaining = false;
    }

    /**
     * For dialog 2 it copies the track fields into the views, hiding each section whose value is
     * empty. For dialog 3 it starts the info task that suits pendingTrackItem, or removes the
     * dialog when there is no item.
     */
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && this.dialogView != null) {
                TextView titleTextView = (TextView) this.dialogView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A missing title shows the track_has_no_title string instead of an empty
                    // line.
                    titleTextView.setText((this.trackTitle != null) && (this.trackTitle.length() > 0) ? this.trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeadingTextView = this.dialogView.findViewById(R.id.artist_heading);
                View artistDividerLayout = this.dialogView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.dialogView.findViewById(R.id.artist_text);
                // Each of the five sections follows the same rule: a non-empty value shows its
                // heading, divider and text (visibility 0, VISIBLE); an empty or null value sets
                // all three to 8 (GONE), so no blank gap is left.
                if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(0);
                    }

                    if (artistDividerLayout != null) {
                        artistDividerLayout.setVisibility(0);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(this.trackArtist);

                        artistTextView.setVisibility(0);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(8);
                    }

                    if (artistDividerLayout != null) {
                        artistDividerLayout.setVisibility(8);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(8);
                    }
                }

                View albumHeadingTextView = this.dialogView.findViewById(R.id.album_heading);
                View albumDividerLayout = this.dialogView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.dialogView.findViewById(R.id.album_text);
                if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(0);
                    }

                    if (albumDividerLayout != null) {
                        albumDividerLayout.setVisibility(0);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(this.trackAlbum);

                        albumTextView.setVisibility(0);
                    }
                } else {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(8);
                    }

                    if (albumDividerLayout != null) {
                        albumDividerLayout.setVisibility(8);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(8);
                    }
                }

                View yearHeadingTextView = this.dialogView.findViewById(R.id.year_heading);
                View yearDividerLayout = this.dialogView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.dialogView.findViewById(R.id.year_text);
                if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(0);
                    }

                    if (yearDividerLayout != null) {
                        yearDividerLayout.setVisibility(0);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(this.trackYear);

                        yearTextView.setVisibility(0);
                    }
                } else {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(8);
                    }

                    if (yearDividerLayout != null) {
                        yearDividerLayout.setVisibility(8);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(8);
                    }
                }

                View shoutcastHeadingTextView = this.dialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastDividerLayout = this.dialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.dialogView.findViewById(R.id.shoutcast_text);
                if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(0);
                    }

                    if (shoutcastDividerLayout != null) {
                        shoutcastDividerLayout.setVisibility(0);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackShoutcast);

                        shoutcastTextView.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(8);
                    }

                    if (shoutcastDividerLayout != null) {
                        shoutcastDividerLayout.setVisibility(8);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(8);
                    }
                }

                View descriptionHeadingTextView = this.dialogView.findViewById(R.id.description_heading);
                View descriptionDividerLayout = this.dialogView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.dialogView.findViewById(R.id.description_text);
                if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(0);
                    }

                    if (descriptionDividerLayout != null) {
                        descriptionDividerLayout.setVisibility(0);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackDescription);

                        descriptionTextView.setVisibility(0);

                        // The scroll is posted so it runs after the dialog has laid out its new
                        // text; trackInfoScrollY is 0 for a fresh dialog and the saved offset
                        // after recreation.
                        final ScrollView scrollView = (ScrollView) this.dialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, Audio269639.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(8);
                    }

                    if (descriptionDividerLayout != null) {
                        descriptionDividerLayout.setVisibility(8);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is opened only through onContextItemSelected group 6, which sets this item
            // first.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null)
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        Audio269639TrackDownloadListener infoListener = new Audio269639TrackDownloadListener(this, audioItem);
                        StreamInfoTask streamTrackInfoTask = new StreamInfoTask(infoListener);

                        this.trackInfoTask = streamTrackInfoTask;
                        streamTrackInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        // showTrackInfoDialog posts its work, so dialog 3 is removed after this
                        // prepare call has returned.
                        showTrackInfoDialog(audioItem, DownloadResult.empty());
                    }
                } else {
                    // Other items are read for metadata: assets through their file descriptor,
                    // everything else by URI with StreamTrackInfoTask.
                    this.pendingTrackItem = audioItem;
                    final Audio269639TrackInfoLoadedCallback infoListener = new Audio269639TrackInfoLoadedCallback(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(infoListener);
                        this.trackInfoTask = assetTrackInfoTask;
                        try {
                            String assetPath = audioItem.uri;
                            // Assets are opened relative to the playlist folder when one is set;
                            // for example folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                            String audioFolder = this.playlist.folder;
                            if ((audioFolder != null) && (!"".equals(audioFolder)))
                                assetPath = audioFolder + "/" + assetPath;

                            assetTrackInfoTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();

                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;

                            if (this.handler != null)
                                this.handler.post(new Runnable() {
                                    public void run() {
                                        Audio269639.this.showTrackInfoDialog(audioItem, DownloadResult.empty());
                                    }
                                });
                        }
                    } else {
                        StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(infoListener);

                        this.trackInfoTask = streamTrackInfoTask;
                        streamTrackInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            else if (this.handler != null)
                this.handler.post(new Runnable() {
                    // With no item to describe, the progress dialog is removed on a later turn of
                    // the UI loop rather than during its own prepare call.
                    public void run() {
                        Audio269639.this.removeDialog(3);
                    }
                });
        }
    }

    /**
     * Ticks the repeat submenu entry that matches the stored repeat mode each time the menu is
     * about to show.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        SubMenu subMenu;
        if (repeatItem != null) {
            subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                // OFF's entry is the starting choice, and any mode not listed below keeps it.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                        break;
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
                MenuItem item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the ringtone request types 1 to 3 that handleStorageAction passed. A
     * grant (0, PERMISSION_GRANTED) in the first result finishes the pending row, with code 3
     * mapped to type 4. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setAsRingtone(this.pendingRequestItem, 1);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setAsRingtone(this.pendingRequestItem, 2);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setAsRingtone(this.pendingRequestItem, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared whatever the outcome, so a later result cannot reuse a stale row.
        this.pendingRequestCode = -1;
        this.pendingRequestItem = -1;
    }

    /**
     * Checks again for expandable playlists when the user comes back: an EXPANDED status from the
     * manager triggers a new expansion, and SAVED triggers a load that accepts a file up to 24
     * hours old. Any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio269639_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED)
                    loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the retain before onDestroy runs, so onDestroy leaves playback alone during a
     * configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.isRetaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror the ones read in onCreate.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending; otherwise onCreate reads null and hasTrack stays
        // false.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the key is not written and onCreate falls back to 0.
        if ((this.showingTrackInfo) && (this.dialogView != null)) {
            View scrollView = this.dialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type again, binds the playback service if it is neither bound nor being
     * bound, and registers the three local receivers that onStop removed.
     */
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before bindService so a second onStart before the connection
        // callback does not bind again.
        if ((!this.isBound) && (!this.bindRequested)) {
            this.bindRequested = true;

            // The bind goes to SoundboardService, and the connection callback expects the service
            // it gets back to be an AudioService.
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

            // Flag 1 is Context.BIND_AUTO_CREATE, so binding also creates the service if it is not
            // running.
            bindService(intent, this.audioConnection, 1);
        }

        // Service broadcasts go through LocalBroadcastManager, so only senders in this process
        // reach these receivers.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            // The DEFAULT category is added to each filter, and the broadcasts must match it.
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }

        }

        // Listens for the result broadcasts of SetRingtoneService.
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        // Listens for the playlist manager's load, save, expand and error broadcasts, all under
        // this screen's own action prefix.
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dranenix.voicesofmlbb.Audio269639.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter
                    .addAction("com.dranenix.voicesofmlbb.Audio269639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.dranenix.voicesofmlbb.Audio269639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269639.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving one, cancels the cache
     * task, unbinds and unregisters everything onStart set up, and forgets the cached views.
     */
    public void onStop() {
        super.onStop();

        if ((this.playlistExpandable) && (!Audio269639_PlaylistManager.isSaving(this)))
            savePlaylist();

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding only when bound avoids the IllegalArgumentException that unbindService throws
        // for a connection that was never bound.
        if (this.isBound) {
            unbindService(this.audioConnection);

            this.isBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);

            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);

            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);

            this.playlistReceiver = null;
        }

        // These views are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the spinner and clears showRefreshProgress, so a stopped screen does not
        // replay it later.
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none was found, so the previous value is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Runs when the user leaves the screen on their own, for example with the Home key, and
        // stops playback unless the activity is being retained.
        if ((this.audioService != null) && (!this.isRetaining) && (this.audioService.isPlaying())) {
            Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

            startService(intent);
        }
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The text is stored first so it survives recreation even when the title view cannot be found.
     */
    private void showStatusText(String text) {
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView) findViewById(R.id.track_title));
        }

        if (this.trackTitleView != null)
            this.trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView) findViewById(R.id.time_current));
        }

        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    /**
     * Selects the row locally. Then, if the adapter has an item at that position and the service
     * is connected, it gives the service this playlist and a PLAY intent for the index. With no
     * service connected, only the local selection changes.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter, so a row the adapter does not hold (null item) is
        // not played.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if ((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
            startService(intent);

            // The title view is looked up again when the next status text arrives.
            this.trackTitleView = null;

            // When the service reference exists but is no longer bound, the same PLAY intent is
            // used to bind again so the connection callback runs.
            if (!this.isBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, 1);
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, stores it under REPEAT_MODE in the
     * preferences file named com.dranenix.voicesofmlbb.SoundBoardActivity, and shows a non-empty
     * message in the reused toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // A named file in private mode (0), read back by loadRepeatMode.
        SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after this one
                // already reads the new value.
                editor.commit();
            }
        }

        // A null message (from the options menu) or an empty message shows no toast.
        if (message != null) {
            if ((message != null) && (message.length() > 0)) {
                if (this.toast == null)
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * The stored value wins. loadRepeatMode falls back to OFF's name when nothing is stored, so
     * the playlist and service values below are used only when the preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else {
                repeatMode = RepeatMode.OFF;
            }

        }

        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }

        }

        return shuffleMode;
    }

    /**
     * Returns null only when no preferences object is available. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);

        RepeatMode repeatMode = null;

        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    /**
     * listIndex lives in this activity's own getPreferences file, separate from the shared
     * repeat-mode file; with nothing saved it scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);

            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Saves the first fully visible row. -1, when no row is fully visible (for example an empty
     * list), is stored as 0.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Means the service holds a playlist that matches this one, whether or not it is playing; it
     * is false when either side is missing.
     */
    private boolean isPlayingPlaylist() {
        boolean isCurrentPlaylist = (this.audioService != null) && (this.playlist != null)
                && (this.playlist.matches(this.audioService.getPlaylist()));

        return isCurrentPlaylist;
    }

    /**
     * Builds the share text for one item. A title with album "A" and artist "B" gives "Title (A,
     * B)", and a title with only a year gives "Title (year)". Remote items add a space and the
     * URI. An item with no title uses its URI alone, and a null item gives an empty text. The
     * result is always passed through the listening_to format string.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String title = "";
        if ((audioItem != null)
                && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            boolean hasDetails = false;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            hasDetails = (hasAlbum) || (hasArtist) || (hasYear);

            // Details follow the order album, artist, year, separated by ", ", and the parentheses
            // appear only when at least one of them is present.
            title = audioItem.title;
            if (hasDetails) {
                title = title + " (";

                if (hasAlbum) {
                    title = title + album;
                    if (hasArtist) {
                        title = title + ", " + artist;
                    }

                    if (hasYear) {
                        title = title + ", " + year;
                    }
                } else if (hasArtist) {
                    title = title + artist;
                    if (hasYear) {
                        title = title + ", " + year;
                    }
                } else if (hasYear) {
                    title = title + year;
                }

                title = title + ")";
            }

            // The URI is added only for remote items, so local assets never show their path.
            if (audioItem.isRemote()) {
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + audioItem.uri;
            }
        } else {
            if ((audioItem != null)
                    && (audioItem.uri != null) && (audioItem.uri.length() > 0))
                title = audioItem.uri;
        }
        String label = getString(R.string.listening_to, title);

        return label;
    }

    /**
     * Runs when an info task finishes or fails. It clears the task state at once, then on the UI
     * thread swaps the progress dialog for dialog 2. A result other than empty puts the stream's
     * song title under the item title and builds the shoutcast section from status, listener
     * counts and bitrate; artist, album and year are blanked, and the description comes from the
     * item.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final DownloadResult result) {
        // Cleared immediately, so a save before the posted runnable runs does not restart the
        // fetch.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (this.handler != null)
            this.handler.post(new Runnable() {
                public void run() {
                    Audio269639.this.removeDialog(3);

                    String content = "";
                    String header = "";
                    String body = "";

                    // DownloadResult.empty() is compared by reference, so the no-result path is
                    // taken for null and for the instance empty() returns.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        // Lines are joined with the platform line separator, and two separators
                        // put a blank line between the item title and the song title.
                        header = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0)
                            content = audioItem.title + header + header + result.getSongTitle();
                        else
                            content = audioItem.title;

                        // A non-zero status shows the online text and 0 the offline text, followed
                        // by lines for current and unique listeners, peak, maximum and bitrate.
                        body = Audio269639.this
                                .getString(result.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + header
                                + Audio269639.this
                                .getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(result.currentListeners),
                                        Integer.valueOf(result.uniqueListeners))
                                + header
                                + Audio269639.this.getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(result.peakListeners))
                                + header
                                + Audio269639.this.getString(R.string.metadata_max_listeners,
                                Integer.valueOf(result.maxListeners))
                                + header
                                + Audio269639.this.getString(R.string.metadata_bitrate,
                                Integer.valueOf(result.bitrate));
                    } else {
                        content = audioItem.title;
                    }
                    // The fields are set before showDialog(2) because onPrepareDialog reads them
                    // to fill and hide the sections.
                    Audio269639.this.trackTitle = content;
                    Audio269639.this.trackShoutcast = body;
                    body = "";

                    Audio269639.this.trackArtist = body;
                    body = "";

                    Audio269639.this.trackAlbum = body;
                    body = "";

                    Audio269639.this.trackYear = body;
                    Audio269639.this.trackDescription = audioItem.description;

                    Audio269639.this.trackInfoScrollY = 0;

                    Audio269639.this.showingTrackInfo = true;

                    Audio269639.this.showDialog(2);

                    Audio269639.this.isNewHtml(audioItem.uri);
                }
            });
    }

    /**
     * OK and Cancel both go to the same listener, which tells them apart by which (-1
     * BUTTON_POSITIVE, -2 BUTTON_NEGATIVE). Dismissing the dialog without a button calls the
     * cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create();

        alertDialog.show();
    }

    /**
     * True for any non-null URI other than lastBadHtml; a null URI is never new.
     */
    private boolean isNewHtml(String uri) {
        boolean value = (uri != null) && (!uri.equals(this.lastBadHtml));

        return value;
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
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
        this.trackInfoScrollY = 0;
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, a device without a phone radio. When the
     * telephony service is unavailable, the device is taken to have telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = phoneType != 0;
        } else {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * type is 1, 2 or 4. The request is refused with a toast when external storage is not mounted,
     * when the row index is not valid, for live streams, and for ringtones on devices without
     * telephony. Otherwise the item, the playlist folder and the type are handed to
     * SetRingtoneService.
     */
    private void setAsRingtone(final int itemId, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(itemId)) {
                audioItem = this.playlist.getItem(itemId);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type (1) needs a phone; notification and alarm sounds are
                // allowed on any device.
                if ((!hasTelephony()) && (type == 1)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                    return;
                }

                // The item goes in as a Parcelable extra, and the folder lets the service find
                // asset files under the playlist folder.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4. 3 and any other value throw IllegalArgumentException, so the 1/2/3
     * request codes must be mapped before this is called, as handleStorageAction and
     * onRequestPermissionsResult do.
     */
    private String getRingtoneTypeLabel(int type) {
        int typeRes;
        switch (type) {
            case 1:
                typeRes = R.string.ringtone;
                break;
            case 2:
                typeRes = R.string.notification_sound;
                break;
            case 4:
                typeRes = R.string.alarm_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String label = getString(typeRes);

        return label;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED; read-only or missing storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean isMounted = "mounted".equals(Environment.getExternalStorageState());

        return isMounted;
    }

    /**
     * Second permission step. It records the request and then asks for WRITE_EXTERNAL_STORAGE,
     * showing a rationale dialog first when the system suggests one, with the type as the request
     * code. If the permission is already granted, it sets the sound immediately and clears the
     * pending state.
     */
    private void handleStorageAction(int type, int itemId) {
        this.pendingRequestCode = type;
        this.pendingRequestItem = itemId;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The default label falls through into the negative case, so
                                    // any button other than OK clears the request. OK asks for the
                                    // permission with the stored type as request code, and
                                    // onRequestPermissionsResult receives the answer.
                                    default:

                                    case -2:
                                        Audio269639.this.pendingRequestCode = -1;
                                        Audio269639.this.pendingRequestItem = -1;
                                        break;
                                    case -1:

                                        ActivityCompat.requestPermissions(Audio269639.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio269639.this.pendingRequestCode);
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio269639.this.pendingRequestCode = -1;
                                Audio269639.this.pendingRequestItem = -1;
                            }
                        });
            else
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
        else {
            // Request code 3 (alarm) maps to type 4; other codes set nothing but still clear the
            // pending state.
            switch (type) {
                case 1:
                    setAsRingtone(itemId, 1);
                    break;
                case 2:
                    setAsRingtone(itemId, 2);
                    break;
                case 3:
                    setAsRingtone(itemId, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingRequestItem = -1;
        }
    }

    /**
     * First permission step, used when the app may not change system settings. After the user
     * agrees, it opens the system Manage Write Settings screen for this package with request code
     * 50, and onActivityResult picks up from there.
     */
    private void handleWriteSettingsAction(int type, int itemId) {
        this.pendingRequestCode = type;
        this.pendingRequestItem = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case -2:
                                Audio269639.this.pendingRequestCode = -1;
                                Audio269639.this.pendingRequestItem = -1;
                                break;
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));

                                Audio269639.this.startActivityForResult(intent, 50);
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio269639.this.pendingRequestCode = -1;
                        Audio269639.this.pendingRequestItem = -1;
                    }
                });
    }

    /**
     * Below API 23 there is no runtime check for writing settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Gives "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load Audio269639_playlist.json if the file is no older than
     * maxMillis. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts; NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxMillis) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269639.PlaylistManager.action.LOAD", null,
                this, Audio269639_PlaylistManager.class);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                "Audio269639_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxMillis);

        startService(intent);
    }

    /**
     * Builds a playlist carrying only the id, source, modes and class name, without adding tracks
     * here, and puts it in the manager's static current-playlist slot. It then starts EXPAND with
     * the four resource array ids and asks for a save afterwards. The spinner starts now and stops
     * on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269639.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269639_PlaylistManager.class);

        PlaylistExpander playlistExpander = new PlaylistExpander(this);

        playlistExpander.id = "Audio269639/playlist_75";
        playlistExpander.source = PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();

        Playlist playlist = playlistExpander.build();
        // The playlist reaches the manager through this static slot, not through the intent, so it
        // is set before startService.
        Audio269639_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269639_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269639_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269639_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269639_track_types);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                "Audio269639_playlist.json");
        intent.putExtra(
                "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Before the menu exists this only records the request, and onCreateOptionsMenu shows the
        // spinner later.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, scrolls back to the saved
     * row, and then serves any auto-play request. The requested track plays only if the service is
     * stopped, or paused on a different playlist, so a session already playing this screen's
     * playlist is not restarted.
     */
    private void updateListView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio269639));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }

        }

        restoreScrollPosition();

        if ((this.playlist != null) && (this.audioService != null)) {
            // AutoPlayTrack is cleared even when playback was skipped, so it is tried only once.
            if (this.autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());

                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrentPlaylist)))
                    playTrack(this.autoPlayTrack);
                this.autoPlayTrack = -1;

            } else {
                // With no pending request, pendingAutoPlay is left as it is.
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());

                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrentPlaylist)))
                    playTrack(0);

            }

            this.pendingAutoPlay = false;
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected when it matches.
    private void syncServicePlaylist(Playlist playlist) {
        // When the service holds a different instance that matches, the service's current track is
        // found in the new playlist: by the old index if it still points at the same item, else by
        // item identity, then by URI. An index of -1 leaves the new playlist's selection as it
        // was.
        if ((this.audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When both hold the same instance, only the playback state is copied below.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(playlist)) {
                        // A service playlist that does not match is left in place, and this
                        // playlist is not handed over.
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if ((serviceIndex == -1)
                            || (!AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                            this.audioService.getCurrentItem()))) {
                        AudioItem serviceAudioItem = this.audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            serviceIndex = playlist.indexOf(serviceAudioItem);

                            if (serviceIndex == -1) {
                                serviceIndex = playlist.indexOfUri(serviceAudioItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(serviceIndex)) {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }
                // The playlist takes the service's playback state so the rows match what the
                // service is doing.
                playlist.playbackState = this.audioService.getPlaybackState();
            }

            // The service switches to this instance with player type 1.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Saves the current playlist to Audio269639_playlist.json. The playlist is put in the
     * manager's static slot before the SAVE intent starts, and the intent carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269639.PlaylistManager.action.SAVE", null, this,
                Audio269639_PlaylistManager.class);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                "Audio269639_playlist.json");

        Audio269639_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Expands the Refresh item's action view when the menu exists; otherwise it sets
     * showRefreshProgress so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.showRefreshProgress = false;
        } else {
            this.showRefreshProgress = true;
        }
    }

    /**
     * Collapses the action view if present, and in every case clears the deferred request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.showRefreshProgress = false;
    }

    /**
     * Each entry uses the row position as its item id and the action as its group, which
     * onContextItemSelected decodes. The ringtone entry appears only on devices with telephony. An
     * invalid position produces an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null)
                menu.setHeaderTitle(audioItem.title);
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((this.ringtoneEnabled) && (hasTelephony()))
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269639");
    }

    /**
     * Ignores every service broadcast unless the service holds this screen's playlist.
     * STATE_CHANGED redraws the rows. POSITION_CHANGED sets the seek bar maximum from the service
     * duration and the progress and time text from the extra. ERROR shows the message as status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The check runs before the action is read, so a session playing another screen's
            // playlist never moves this screen's seek bar.
            boolean playingPlaylist = Audio269639.this.isPlayingPlaylist();
            if (!playingPlaylist) {
                return;
            }

            // The state and player-type extras are read but not used; the rows are simply redrawn.
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = Audio269639.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                // The seek bar is looked up here if onStop cleared it. A missing SEEK_POSITION
                // extra gives 0 and shows "0:00" through TimeFormatter.
                if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (Audio269639.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION",
                                0);

                        // The maximum is refreshed on every position update, so a new track's
                        // duration takes effect on the first update after it starts.
                        if (audioService != null) {
                            Audio269639.this.seekBar.setMax(audioService.getDuration());
                        }
                        Audio269639.this.seekBar.setProgress(seekPosition);

                        if (Audio269639.this.currentTimeView == null) {
                            Audio269639.this.currentTimeView = ((TextView) Audio269639.this
                                    .findViewById(R.id.time_current));
                        }
                        if (Audio269639.this.currentTimeView != null) {
                            Audio269639.this.currentTimeView.setText(TimeFormatter.format(seekPosition));
                        }
                    }
                } else {
                    if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) ;
                    else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) ;
                    else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {

                        // A missing message leaves the status text unchanged.
                        String statusMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                        if (statusMessage != null)
                            Audio269639.this.showStatusText(statusMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED replace the screen's playlist with the manager's current one, apply the
     * repeat and shuffle modes read before the swap, sync the service and redraw; LOADED also
     * saves the playlist back. NOT_LOADED falls back to expansion, and ERROR stops the spinner
     * only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.Audio269639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean newPlaylist = false;

                // Checked before this.playlist is replaced, so the comparison is made against the
                // previous playlist. The new one is handed to the service if the service had none
                // or held a match.
                if ((Audio269639.this.audioService != null)
                        && ((Audio269639.this.audioService.getPlaylist() == null)
                        || (Audio269639.this.audioService.getPlaylist().matches(Audio269639.this.playlist)))) {
                    newPlaylist = true;
                }

                // Read before the swap so the new playlist keeps this screen's repeat and shuffle
                // settings rather than the ones the manager's instance carries.
                RepeatMode repeatModeCopy = Audio269639.this.getRepeatMode();
                ShuffleMode shuffleModeCopy = Audio269639.this.getShuffleMode();

                // If the manager has no current playlist, the broadcast changes nothing.
                Playlist playlist = Audio269639_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio269639.this.playlist = playlist;
                    Audio269639.this.playlist.repeatMode = repeatModeCopy;
                    Audio269639.this.playlist.shuffleMode = shuffleModeCopy;

                    Audio269639.this.syncServicePlaylist(Audio269639.this.playlist);

                    Audio269639.this.updateListView();

                    // The loaded playlist is written back, which refreshes the saved file with the
                    // modes just applied.
                    Audio269639.this.savePlaylist();

                    if (newPlaylist) {
                        Audio269639.this.audioService.setPlaylist(Audio269639.this.playlist);
                        Audio269639.this.audioService.playerType = 1;
                    }
                }

            } else if ("com.dranenix.voicesofmlbb.Audio269639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load (for example a file older than the max age) falls back to
                // expanding from the resource arrays.
                Audio269639.this.expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio269639.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same as the LOADED branch without the save, since expandPlaylist already
                // asked the manager to save after expanding; the spinner stops whether or not a
                // playlist arrived.
                boolean newPlaylist = false;

                if ((Audio269639.this.audioService != null)
                        && ((Audio269639.this.audioService.getPlaylist() == null)
                        || (Audio269639.this.audioService.getPlaylist().matches(Audio269639.this.playlist)))) {
                    newPlaylist = true;
                }

                RepeatMode repeatModeCopy = Audio269639.this.getRepeatMode();
                ShuffleMode shuffleModeCopy = Audio269639.this.getShuffleMode();

                Playlist playlist = Audio269639_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio269639.this.playlist = playlist;
                    Audio269639.this.playlist.repeatMode = repeatModeCopy;
                    Audio269639.this.playlist.shuffleMode = shuffleModeCopy;

                    Audio269639.this.syncServicePlaylist(Audio269639.this.playlist);

                    Audio269639.this.updateListView();

                    if (newPlaylist) {
                        Audio269639.this.audioService.setPlaylist(Audio269639.this.playlist);
                        Audio269639.this.audioService.playerType = 1;
                    }
                }

                Audio269639.this.stopRefreshAnimation();
            } else if ("com.dranenix.voicesofmlbb.Audio269639.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status name is turned back into a PlaylistStatus; an unknown name makes
                    // valueOf throw IllegalArgumentException.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio269639.this.stopRefreshAnimation();

                            break;
                        default:
                            break;
                    }

                }

            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action))
                ;
            else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action))
                ;
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with the playback state. It returns whether any record changed so onPostExecute can redraw.
     * The activity field must be set before execute, because doInBackground reads it without a
     * null check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio269639 activity;

        CacheSyncTask() {
        }

        /**
         * Loops over every playlist row and stops early if the task is cancelled. Rows whose item
         * is null are skipped.
         */
        protected final Boolean doInBackground(Void[] parms) {
            boolean changed = false;

            if ((this.activity.playlist != null) && (this.activity.cacheService != null)) {
                // When deleteMissingFiles is false, fileExists is always false below, so every
                // record flagged downloaded is unflagged and every DOWNLOADED-state record is
                // reset to NONE.
                boolean deleteMissingFiles = CachePreferences.isCacheEnabled();
                boolean deleteCanceledFiles = CachePreferences.isAutoDownloadEnabled();

                // With a connected service the pass also checks playback state; without one only
                // the file checks run.
                if (this.activity.audioService != null) {
                    boolean currentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack = currentPlaylist ? this.activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = this.activity.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String filename = audioItem.uri;

                        // A row is the current track only when the service holds this playlist and
                        // the row's item is the same as the service's current item.
                        boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                        boolean fileExists = false;

                        if (this.activity.cacheService.isInCache(filename)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(filename);

                            // A record flagged downloaded whose file is gone is unflagged. A
                            // DOWNLOADED-state record without the flag is flagged again if its
                            // file exists and reset to NONE if it does not; that case counts as a
                            // change either way.
                            if (cacheItem.downloaded) {
                                File file = null;

                                if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    file = new File(this.activity.cacheService.getLocalPath(cacheItem.fileName));

                                fileExists = (deleteMissingFiles) && (file != null) && (file.exists());

                                if (!fileExists) {
                                    this.activity.cacheService.markDownloaded(filename, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                File file = null;

                                if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                    file = new File(this.activity.cacheService.getLocalPath(cacheItem.fileName));
                                }

                                fileExists = (deleteMissingFiles) && (file != null) && (file.exists());

                                if (fileExists)
                                    this.activity.cacheService.markDownloaded(filename, true);
                                else {
                                    this.activity.cacheService.setCacheStatus(filename, CacheState.NONE);
                                }

                                changed = true;
                            }

                            // The state is read from the record fetched earlier, before any
                            // updates made in this iteration. QUEUED rows are requested again when
                            // deleteCanceledFiles is true and the item is cacheable and not live.
                            // PLAYING or STREAMING rows that are not the service's current track
                            // are set to STOPPED.
                            CacheState cacheItemState = cacheItem.state;
                            if ((cacheItemState == CacheState.QUEUED) && (deleteCanceledFiles)) {
                                if ((audioItem.isCacheable()) && (!audioItem.type.isLiveStream())) {
                                    this.activity.cacheService.download(audioItem.uri);
                                }
                            } else {
                                if (((cacheItemState == CacheState.PLAYING) || (cacheItemState == CacheState.STREAMING))
                                        && ((!currentPlaylist) || (!isCurrentTrack))) {
                                    this.activity.cacheService.setCacheStatus(filename, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                        }

                        // The current track's record then mirrors the service: STREAMING or
                        // PLAYING while playing, depending on isStreaming, and PAUSED while
                        // paused. A stopped service leaves the record as it is.
                        if ((currentPlaylist) && (isCurrentTrack)) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setCacheStatus(filename, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.cacheService.setCacheStatus(filename, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setCacheStatus(filename, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a service, only the file checks run, with the same rules as above.
                    int count = this.activity.playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String filename = audioItem.uri;

                        if (this.activity.cacheService.isInCache(filename)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(filename);

                            boolean fileExists;

                            if (cacheItem.downloaded) {
                                File file = null;

                                if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    file = new File(this.activity.cacheService.getLocalPath(cacheItem.fileName));

                                fileExists = (deleteMissingFiles) && (file != null) && (file.exists());

                                if (!fileExists) {
                                    this.activity.cacheService.markDownloaded(filename, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheState.DOWNLOADED) {
                                    File file = null;

                                    if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                        file = new File(this.activity.cacheService.getLocalPath(cacheItem.fileName));

                                    fileExists = (deleteMissingFiles) && (file != null) && (file.exists());

                                    if (fileExists)
                                        this.activity.cacheService.markDownloaded(filename, true);
                                    else {
                                        this.activity.cacheService.setCacheStatus(filename, CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.cacheService;
            }

            return changed;
        }

        /**
         * The adapter is redrawn only when the task was not cancelled, something changed and the
         * list still exists.
         */
        protected final void onPostExecute(Boolean result) {
            boolean changed = result.booleanValue();

            if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        protected final void onCancelled() {
        }
    }

}
