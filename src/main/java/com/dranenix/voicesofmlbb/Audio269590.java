/*
 * Shows one soundboard playlist in a RecyclerView and drives playback through a bound audio
 * service, turning list taps, player buttons and menu choices into service intents. The playlist
 * is either built at once from four string-array resources or, when those arrays mark it
 * expandable, loaded or expanded in the background by Audio269590_PlaylistManager. The manager
 * hands its result over through a static current playlist and announces it with local broadcasts,
 * which PlaylistManagerReceiver turns into a new adapter list and service playlist. A per-track
 * context menu sets a track as ringtone, notification or alarm sound through SetRingtoneService
 * after a write-settings check and a storage permission check, with pendingType and
 * pendingTrackIndex carrying the request across dialogs and system screens. onStart binds the
 * service and registers the receivers and onStop undoes both, so code that uses audioService has
 * to tolerate it being null until the connection callback has run.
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
 * Implements the player-button click listener and the adapter's item-click and item-context-menu
 * callbacks, so all three kinds of user action land in this activity and work on the same playlist
 * and service fields.
 */
public class Audio269590 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when progress is requested before onCreateOptionsMenu has produced the refresh item;
     * onCreateOptionsMenu then starts the progress itself. It is saved and restored with the
     * instance state, so a rotation during an expansion keeps the request.
     */
    private boolean progressWhenActionReady;
    /**
     * True when the playlist is expandable; decides whether the options menu keeps its refresh
     * item and whether refreshMenuItem is set at all.
     */
    private boolean needRefreshAction;
    private boolean playlistIsExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared at the end of onPause; while it is
     * true, onDestroy and onUserLeaveHint leave playback running instead of sending the stop
     * action.
     */
    private boolean retainingInstance;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list this screen shows and edits; it is replaced wholesale by manager broadcasts and,
     * when the service already holds the same playlist, by the service's own copy, so screen and
     * service then work on one object.
     */
    private Playlist playlist;
    private PlaylistHolder playlistHolder;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Whether the first track should start once the service and playlist are both available;
     * onCreate sets it false and the autoplay branches clear it after one use.
     */
    private boolean autoPlayFirst;
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private Toast toast = null;
    private int toolbarColor;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private PlaylistCacheTask playlistCacheTask;
    private int unusedFlag1 = -536870913, unusedFlag2 = -536870913;
    /**
     * Set while a bindService call is outstanding so onStart does not bind a second time before
     * onServiceConnected reports back; onStop resets it together with serviceBound when it
     * unbinds.
     */
    private boolean serviceBinding = false;
    /**
     * Holds a PERMISSIONS_REQUEST_* code, not a TYPE_* value, while a set-as request waits on a
     * dialog, the system settings screen or a permission prompt; -1 means nothing is pending. The
     * paired pendingTrackIndex names the playlist position the request applies to.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;
    /**
     * These three codes serve twice: as context-menu group ids in onCreateItemContextMenu and as
     * permission request codes, which is why onContextItemSelected and onRequestPermissionsResult
     * switch on the same values. They differ from the TYPE_* values below, so they must be mapped
     * before setTrackAs is called.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    // Ringtone types passed to SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;
    private boolean serviceBound = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInOptions = false;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Display rotation read in onCreate; onPause compares against it to keep playback going when
     * the pause comes from rotating. It is -1 until onCreate reads it and stays -1 if no display
     * is returned.
     */
    private int rotationAtStart = -1;
    /**
     * Used as the playlist id prefix and the cache file prefix; together with PLAYLIST_NUM the id
     * becomes "Audio269590/playlist_16", and the per-playlist cache file name is
     * "Audio269590_cache.dat".
     */
    private static final String PLAYLIST_NAME = "Audio269590";
    private static final String PLAYLIST_NUM = "16";
    private static final String PLAYLIST_FILENAME = "Audio269590_playlist.json";
    /**
     * Name of the SharedPreferences file holding REPEAT_MODE, read by readSavedRepeatMode and
     * written by setRepeatMode; it is not the class name of this activity.
     */
    private static final String ACTIVITY_NAME = "com.dranenix.voicesofmlbb.SoundBoardActivity";
    private static final String EVENT_CATEGORY = "Soundboard";
    private static final String START_ACTION = "Play";
    private static final String REFRESH_ACTION = "Refresh";
    /**
     * Extra of the launching intent giving a track index to start once the playlist and service
     * are ready; autoPlayTrack stays -1 when the extra is absent.
     */
    private static final String EXTRA_TRACK = "AutoPlayTrack";
    private int autoPlayTrack = -1;
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String ACTION_PLAY = "com.dranenix.voicesofmlbb.audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX = "com.dranenix.voicesofmlbb.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dranenix.voicesofmlbb.extra.PLAYER_TYPE";
    private static final String ACTION_CACHE_DOWNLOAD = "com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD";
    private static final String EXTRA_FROM_URI = "com.dranenix.voicesofmlbb.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.dranenix.voicesofmlbb.extra.AUTOPLAY";
    private static final String ACTION_PLAYLIST_LOADED = "com.dranenix.voicesofmlbb.Audio269590.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dranenix.voicesofmlbb.Audio269590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.dranenix.voicesofmlbb.Audio269590.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.dranenix.voicesofmlbb.Audio269590.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.dranenix.voicesofmlbb.Audio269590.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_STATE_CHANGED = "com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "com.dranenix.voicesofmlbb.broadcast.ERROR";
    private static final String ACTION_RINGTONE_SET = "com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR";
    int themeColor = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when a bind from onStart or playTrack completes. It reconciles playlists: an empty
        // service gets this screen's list, while a service already holding the same playlist keeps
        // it and the screen adopts that copy; a service holding some other playlist is left
        // untouched. Afterwards any pending autoplay request is served once.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; if the reference yields null, the
            // check below skips all playlist and autoplay work.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateProgressViews();

            if (playlist != null && audioService != null) {
                // If the service already holds the same playlist, use the service's copy.
                Playlist p = audioService.getPlaylist();
                // Example: a freshly started service has no playlist or a zero-size one, so it
                // receives this list with autoplay off, and nothing starts until a track is chosen
                // or an autoplay request below fires.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    updateCacheViews();

                    // The adapter is pointed at the adopted copy too, otherwise the rows would
                    // still read from the discarded list.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                updateCacheViews();
                // A launch-intent track takes precedence over autoPlayFirst; both are cleared
                // after use, so a later reconnect after onStop and onStart does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Stores the cache service, selects "audio_cache.dat" as its current file, then passes
        // this playlist's own cache file name to mergeAndDelete before redrawing cache state.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(PLAYLIST_NAME + "_cache.dat");
            updateCacheViews();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistHolder = null;
            updateCacheViews();
        }
    };
    // Stuff for blinking the current song elapsed time
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each run flips the elapsed-time view between visible and invisible. blinkVisible names
        // the state to apply on the next run: starting from false, the first run hides the view
        // and sets true, the second shows it and sets false. Nothing happens until currentTimeView
        // has been found.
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
    });
    // Progress updater runnable
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position to the seek bar and elapsed-time label, then reposts itself
        // every 1000 ms for as long as the service reports playing, so the loop ends by itself
        // once playback stops. Without a seek bar it falls through to updateProgressViews instead
        // of reposting.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar still receives it and the
                    // label shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Continue running...
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                updateProgressViews();
            }
        }
    };
    /**
     * True only when the service exists, this screen has a playlist and the service holds the same
     * playlist; prev, next and the service receiver use it to decide whether the service or the
     * local list should react.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Permissions stuff
     */
    private boolean canWriteSettings() {
        // From API 23 the grant is read from Settings.System.canWrite; the result decides whether
        // a set-as request first detours through checkWriteSettingsThenSet.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(Audio269590.this);
        }
        // Older versions need no runtime check
        return true;
    }
    private boolean isPhone() {
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE does not.
        boolean hasRadio = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasRadio = false;
            }
        }
        return hasRadio;
    }
    /**
     * Returns true if the external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Refresh stuff
     */
    private void startProgress() {
        // Expands the refresh item's action view as the progress display. If the options menu has
        // not been built yet, the request is remembered in progressWhenActionReady and carried out
        // by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenActionReady = false;
        } else {
            progressWhenActionReady = true;
        }
    }
    private void stopProgress() {
        // Collapses the refresh item's action view if there is one and clears the deferred flag in
        // every case, so a menu built later does not start progress that has already ended.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenActionReady = false;
    }
    private static boolean updateProgressViews() {
        return false;
    }
    private static boolean updateNowPlayingViews() {
        return false;
    }
    private static boolean updateCacheViews() {
        return false;
    }
    private static boolean updatePlaylistViews() {
        return false;
    }
    /**
     * Produces "soundboard_event" by lower-casing the category text.
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }
    /**
     * Play/context menu stuff
     */
    private void playTrack(final int position) {
        // Set the selected track as the current track
        if (playlist != null) {
            // Marks the chosen position current in the local list first, so the list handed to the
            // service below already points at the tapped track.
            playlist.setCurrentIndex(position);
        }
        // Get the selected audio item
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem ai = null;
        if (adapter != null) {
            ai = (AudioItem)adapter.getItem(position);
        }
        // Nothing happens without an adapter item at that position or without a connected service;
        // a tap before onServiceConnected is dropped rather than queued.
        if (ai != null) {
            // Start playing the selected audio item
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                // The play action comes from the service and the index travels as an extra.
                // Starting the service, not only binding to it, lets it keep playing after this
                // activity unbinds in onStop.
                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio269590.this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(intent);

                // The title view is looked up again on the next status update.
                titleView = null;
                // Binds with the same intent when no connection exists; serviceBinding is set
                // first so onStart does not issue a second bind meanwhile.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }
    private void setTrackAs(int position, int ringtoneType) {
        // Checks run in a fixed order before any work is handed off: mounted external storage, a
        // playlist, a valid index yielding an item, a non-stream item, and for the ringtone type a
        // device with a phone radio. Each failure shows its own long toast. On success
        // SetRingtoneService receives the item, the playlist folder and the type, and reports back
        // through the broadcasts SetRingtoneReceiver is registered for.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio269590.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds go through on any device; a ringtone needs
                        // isPhone. Example: on a tablet whose phone type is PHONE_TYPE_NONE,
                        // TYPE_NOTIFICATION is sent to the service while TYPE_RINGTONE shows the
                        // unable-to-set-ringtone toast.
                        if (isPhone() || ringtoneType != TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio269590.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio269590.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio269590.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio269590.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps a TYPE_* value to its label string for the toasts. Any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM; a PERMISSIONS_REQUEST_* code such as 3 would throw.
     */
    private String getTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }
    /**
     * Playlist loading and expansion stuff
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as the
        // age limit. The answer arrives later as ACTION_PLAYLIST_LOADED or
        // ACTION_PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles; the latter falls back
        // to expandPlaylist.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269590.PlaylistManager.action.LOAD",
                null, this, Audio269590_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    private void expandPlaylist() {
        // Hands the manager a playlist built without tracks, carrying id, modes and class name,
        // through its static setCurrentPlaylist, then sends the resource ids of the four track
        // arrays with the EXPAND action and asks for a save afterwards. Progress runs until the
        // receiver sees the EXPANDED broadcast or an ERROR_EXPANDING status.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269590.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269590_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = PLAYLIST_NAME + "/playlist_" + PLAYLIST_NUM;
        pe.source = Playlist.PlaylistSource.MANUAL;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.className = getClass().getName();
        // The static hand-off is set before the intent is sent, so the playlist is in place by the
        // time the manager handles EXPAND.
        Audio269590_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269590_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269590_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269590_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269590_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Start showing progress in the action bar
        startProgress();
    }
    private void savePlaylistState() {
        // Like expandPlaylist, passes the playlist through the manager's static slot before
        // sending the SAVE intent; the manager's ACTION_PLAYLIST_SAVED answer needs no handling in
        // the receiver.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269590.PlaylistManager.action.SAVE",
                null, this, Audio269590_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio269590_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void refreshList() {
        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // restores the saved scroll position. With both service and playlist present it serves one
        // pending autoplay request: autoPlayTrack is consumed whether or not it played, and
        // autoPlayFirst is cleared after either branch. With neither request pending it returns
        // without touching them.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio269590.this, this, this, playlist, R.layout.audio_list_row_audio269590));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the most recent list top
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. Example: this playlist paused at track 4 with autoPlayTrack 2 stays
                // paused and the request is dropped.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }
    /**
     * Hands a freshly loaded playlist to the audio service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Merges a freshly loaded playlist into the service without losing what it is playing. A
        // service with no list simply receives the new one. If the service's list matches this
        // screen's previous list, only the playback state is copied over; if it does not and is
        // also not the same playlist as the new one, the method returns and the service keeps its
        // own list. Otherwise the service's current track is located in the new list and marked
        // current before the list is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Get the track index
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only while it still names the item the
                    // service is actually playing. Example: index 3 whose item differs from
                    // getCurrentItem, with that item now at position 5 in the new list, gives 5
                    // through indexOf; if indexOf finds nothing the URI is tried, and if that
                    // fails too the index stays -1.
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Find the current track
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                // Match by URI instead
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied whenever the service had a list, including the
                // matching case that skips the index search.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }
    private boolean isCachedFileAvailable(String fileName) {
        // True only for a bound cache service, a non-empty file name and an existing file at the
        // service's local path; any missing piece counts as not available.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }
    /**
     * Mode/state stuff
     */
    private Playlist.RepeatMode getRepeatMode() {
        // A saved preference wins; the playlist's mode, then the service's, then OFF apply only
        // when the read yields null, which happens when no preferences object is returned.
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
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
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Read the preference
        SharedPreferences settings = getSharedPreferences(ACTIVITY_NAME, 0);
        if (settings != null) {
            // The stored name defaults to OFF when the key has never been written. Enum valueOf
            // throws IllegalArgumentException for a name that is not a RepeatMode constant, so
            // only names written by setRepeatMode belong under this key.
            String prefRepeatMode = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefRepeatMode);
        }
        return repeatMode;
    }
    /**
     * List position stuff
     */
    private void restoreScrollPosition() {
        // Position the list to the position that was used last time
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            // Read from the activity's own preferences; defaults to the top row when nothing was
            // saved.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is what gets restored, so a half-scrolled top row is
            // passed over. NO_POSITION, returned when no row is fully visible, is saved as 0.
            // commit writes synchronously, so the value is stored before onPause returns.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // Save the list position
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    //noinspection ApplySharedPref
                    editor.commit();
                }
            }
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269590_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY;
    }
    /**
     * Dispatches the player controls by view id. Play, pause and stop go to the service only when
     * it is connected; prev and next move the service when it holds this playlist and otherwise
     * move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Falls back to track 0 when there is no playlist; otherwise plays from the
                    // list's current index, which taps, prev and next keep up to date.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 1);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(EVENT_CATEGORY, START_ACTION, PLAYLIST_NAME);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                boolean playingPlaylist = isPlayingPlaylist();
                if (playingPlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio269590.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }  else {
                        Toast.makeText(Audio269590.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                boolean playingPlaylist = isPlayingPlaylist();
                if (playingPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio269590.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio269590.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String msg;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, applying each step
                // through setRepeatMode, which also stores it and shows the matching toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String msg;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, msg);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, msg);
                        return;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, msg);
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(EVENT_CATEGORY, START_ACTION, PLAYLIST_NAME);
    }
    /**
     * Handles the return from the system write-settings screen opened by
     * checkWriteSettingsThenSet. If the grant is now present and a request is pending, the chain
     * continues with the storage permission check; if the user came back without granting, the
     * pending request is dropped. Every request code, this one included, is also passed to the
     * base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        checkStoragePermissionThenSet(pendingType, pendingTrackIndex);
                    }
                } else {
                    // Cancel
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * The menu item's id is the playlist position and its group id is the action, as set up in
     * onCreateItemContextMenu. An id of -1 or an unknown group is left to the base class; every
     * handled group returns true even when its guards skip the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Set-as entries honour their enabled flag. With write-settings access already granted
            // they go straight to the storage permission check; otherwise
            // checkWriteSettingsThenSet asks first, and onActivityResult resumes the chain after
            // the settings screen.
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    } else {
                        checkWriteSettingsThenSet(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        checkWriteSettingsThenSet(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        checkWriteSettingsThenSet(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String s = getNowPlayingText(audioItem);
                            // Shares the item's now-playing text, with the theme name filling in
                            // when that text is empty. A missing item or playlist is reported by
                            // toast and no share sheet is started.
                            String text = s.length() == 0
                                    ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor)) : s;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download, then play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Generate a request code for a unique PendingIntent
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        // Build the intent to start audio service
                        Intent intent = new Intent(ACTION_PLAY, null,
                                Audio269590.this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, position);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 1);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // Playlist manager prefix
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio269590_PlaylistManager.getPreferencePrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        }
                        // Put in the pending playlist load intent
                        Intent playlistLoadIntent = Audio269590_PlaylistManager.createLoadIntent(
                                this, PLAYLIST_FILENAME);
                        // The play intent also carries a second PendingIntent that starts the
                        // playlist manager's load of PLAYLIST_FILENAME, with its own request code
                        // for the same reason.
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly with the
                            // play PendingIntent; otherwise the cache service is started with the
                            // URI, autoplay set and the same PendingIntent as extras.
                            if (audioCacheService != null) {
                                // Service bound, so go ahead and start it.
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                // Service not bound, try starting the service first
                                Intent intent2 = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra(EXTRA_FROM_URI, item.uri);
                                intent2.putExtra(EXTRA_AUTOPLAY, true);
                                // Include the pending intent
                                intent2.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent2);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(EVENT_CATEGORY, START_ACTION, PLAYLIST_NAME);
                        } else {
                            Toast.makeText(Audio269590.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download without playback: only cacheable items that are not live streams
                    // qualify, and the unbound path starts the cache service with autoplay off.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Service bound, so go ahead and start it.
                            audioCacheService.download(audioItem.uri);
                        } else {
                            // Service not bound, so start it in the background.
                            Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one this choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, START_ACTION, PLAYLIST_NAME);
                break;
            // Pause and stop from the menu act only when the service holds this playlist and the
            // chosen row is its current track, so a row other than the one playing cannot
            // interrupt playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Back to the beginning
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // For the playing row the service seeks to 0 and cached progress is reset; for
                    // any other row only cached progress is reset, which needs a bound cache
                    // service. The list redraws only if one of these happened.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete cached file
                if (playlist != null) {
                    // Deletes through the bound cache service, or starts that service with a
                    // DELETE action and the item URI when it is not bound.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }
    /**
     * Callback for PlaylistAdapter context menu, so that
     * the item context menu can be decided based on the
     * current state of the playlist item and the settings.
     *  @param menu
     * @param position
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds no menu for a missing playlist or an out-of-range position. The header uses the
        // item title, or a generic title if the item is null. Each entry carries the position as
        // its item id and its action as the group id, which onContextItemSelected reads back; the
        // ringtone entry also needs a phone radio, matching the check in setTrackAs.
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhone()) {
            menu.add(PERMISSIONS_REQUEST_SET_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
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
    /**
     * Passes a fixed "material" key to the shared checker.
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
     * Sets up the list, restores dialog, status and progress state from a saved bundle, reads the
     * autoplay track from the launching intent, and then obtains the playlist. If the manager is
     * already loading or expanding, no new request is made and only an expansion's progress
     * display is resumed, leaving the result to the receiver registered in onStart. Otherwise an
     * expandable playlist is loaded in the background and a fixed one is built at once from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio269590_activity_title);
        // Find views
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the theme color as not yet read; the color later supplies the theme name for
        // the share fallback text.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // The local flag differs from the field: it also turns true when a track-info item was
        // saved, which happens while a fetch is running. Either flag makes the load below pass a
        // max age of 0 instead of one day.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_TRACK_INFO_ITEM);
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                showStatus(statusText);
            }
            progressWhenActionReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayFirst = false;
        // After a rotation the manager can still be busy with the request the previous instance
        // started, and starting another here would send it a second one.
        boolean isExpanding = Audio269590_PlaylistManager.isLoadingOrExpanding(this);
        if (!isExpanding) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio269590_track_types, R.array.Audio269590_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; one day old at most unless track info is being shown.
                startPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist needs no background work: the four resource arrays are
                // turned into the playlist here and shown immediately, with the saved repeat mode
                // applied.
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.id = PLAYLIST_NAME + "/playlist_" + PLAYLIST_NUM;
                Playlist.PlaylistExpander tracks = exp.addTracks(this, R.array.Audio269590_track_files,
                        R.array.Audio269590_track_titles,
                        R.array.Audio269590_track_descriptions,
                        R.array.Audio269590_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // Without saved state the expandable flag is not known yet and is recomputed; with
            // saved state it was restored above and is kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio269590_track_types, R.array.Audio269590_track_files);
            }
            if (Audio269590_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // Allow volume slider to work.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the ads
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Remember the rotation so onPause can tell a rotation from leaving the screen
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotationAtStart = display.getRotation();
        }
    }
    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset; dismissing
     * it by OK or by cancelling clears showingTrackInfo, so saved state no longer reports it as
     * showing.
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
            case DIALOG_GET_TRACK_INFO:
                // Show a progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, forgets the item and
                // removes the dialog, so the next request builds a fresh one through
                // onCreateDialog. Nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the task.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Fills the managed dialogs each time they are shown. For the info dialog, artist, album,
     * year, stream statistics and description each show heading, line and text only when
     * non-empty, otherwise all three are GONE, so a section that fillTrackInfo set to ""
     * disappears. For the fetch dialog it starts the lookup that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after this callback returns and the
                            // new text has been set, restoring the offset saved before recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Three lookups are possible. A live stream is queried through StreamInfoTask unless
            // its URI equals lastBadHtml. A bundled asset is opened from the app's assets and read
            // by AssetTrackInfoTask. Anything else is read from its URI by StreamTrackInfoTask.
            // Each path stores its task in infoTask so dialog cancellation and onDestroy can stop
            // it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream is queried only when its URI differs from lastBadHtml. Otherwise
                // the dialog is filled from an empty result without fetching.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Downloader.DownloadListener infoListener = new Audio269590TrackDownloadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(infoListener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                trackInfoItem = item;
                TrackInfoCallback infoListener = new Audio269590TrackInfoLoadedCallback(this, item);
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(infoListener);
                    infoTask = task;
                    try {
                        String fileName = item.uri;
                        String pdir = playlist.folder;
                        // The asset path gets the playlist folder as prefix when there is one.
                        // Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = pdir != null && !"".equals(pdir) ? pdir + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        // If the asset cannot be opened, the dialog still completes with an empty
                        // result rather than staying on the progress spinner; showTrackInfo is
                        // posted because this runs inside onPrepareDialog.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamTrackInfoTask task = new StreamTrackInfoTask(infoListener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to fetch, so the progress dialog is removed, posted to
            // run after onPrepareDialog returns instead of removing the dialog while it is being
            // prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }
    /**
     * The share item is kept only when shareInOptions is set. The refresh item is kept and
     * remembered only when needRefreshAction is set, and a progress request that arrived before
     * the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareInOptions) {
            MenuItem mi_share = menu.findItem(R.id.share);
            if (mi_share != null) {
                mi_share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi_share != null) {
                    mi_share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi_share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Wait until we have an action to start the progress
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * Stops playback when the activity goes away for good, but not when it is being recreated
     * after a configuration change, which retainingInstance signals. A running track-info task is
     * cancelled, and audioService is cleared so later callbacks on this instance find no service.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !retainingInstance) {
            // Check if audio is playing
            if (audioService.isPlaying()) {
                // Send a stop intent to the audio service
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * Returns true for handled items; any selection that leaves statusChanged false, including the
     * repeat items while there is no playlist, goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean statusChanged = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String s = "";
                // Share text while the service is active: its now-playing text wrapped in the
                // listening_to string, unless that text is empty or equals the no-track text,
                // followed by the current item's URI after a space when that item is remote.
                // Example: text "Intro" on a remote item gives the listening string for "Intro", a
                // space and the URI.
                if (audioService != null && audioService.isActive()) {
                    String serviceStatus = audioService.getNowPlayingText();
                    if ( serviceStatus != null && serviceStatus.length() > 0 &&
                            !serviceStatus.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, serviceStatus);
                    }
                    AudioItem it = audioService.getCurrentItem();
                    if (it != null && it.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + it.uri;
                    }
                } else {
                    // Without an active service, the list's current item is used, but only when
                    // the list has a current index.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        s = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // Empty text after both attempts falls back to the listening string with the theme
                // name.
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(shareIntent);
                statusChanged = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    statusChanged = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    statusChanged = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    statusChanged = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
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
            // Refresh saves the scroll position first so the rebuilt list can return to it, then
            // sends the playlist through expansion from the resource arrays again.
            case R.id.refresh: {
                statusChanged = true;
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(EVENT_CATEGORY, REFRESH_ACTION, PLAYLIST_NAME);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                statusChanged = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio269590.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                statusChanged = true;
                break;
            default:
                break;
        }
        return statusChanged || super.onOptionsItemSelected(item);
    }
    /**
     * Stops playback when the activity is paused by anything but a rotation, judged by comparing
     * the display rotation with the one read in onCreate. Example: started at ROTATION_0 and still
     * at ROTATION_0, so playback stops; at ROTATION_90 it keeps playing. Either way the scroll
     * position is saved and retainingInstance is reset for the next cycle.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            if (playing) {
                Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    // Stop playback unless the pause comes from a rotation.
                    if (rotationAtStart == rotation) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }
        saveScrollPosition();
        retainingInstance = false;
    }
    private boolean isNewHtml(String s) {
        // True for any non-null URI other than lastBadHtml, including when lastBadHtml is still
        // null.
        return s != null && !s.equals(lastBadHtml);
    }
    /**
     * With a non-empty result the title gains the current song title after two line breaks, and
     * the statistics text lists online status, current and unique listeners, peak, maximum and
     * bitrate on separate lines. With no result only the item title is used and the statistics are
     * emptied. Artist, album and year are set to "" in both cases, so onPrepareDialog hides those
     * sections, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutCast;
        if (result != null && result != DownloadResult.empty()) {
            String newln = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newln + newln + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline; any other value as online.
            String onlineStatus = (result.status != 0) ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            shoutCast = onlineStatus + newln +
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) +
                    newln +
                    getString(R.string.metadata_peak_listeners,
                            result.peakListeners) +
                    newln +
                    getString(R.string.metadata_max_listeners,
                            result.maxListeners) +
                    newln +
                    getString(R.string.metadata_bitrate,
                            result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutCast = "";
        }
        trackInfoShoutcast = shoutCast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Called when a lookup finishes. The task and item are cleared first so no fetch is counted as
     * running, and the dialog swap is posted to the handler: the progress dialog is removed and
     * the info dialog is shown, filled from the result and scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        trackInfoItem = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
                fillTrackInfo(item, result);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                Audio269590.this.showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }
    /**
     * Checks the repeat submenu entry for the current mode; any mode other than ONE_TRACK and
     * ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The repeat mode sub-menu
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Request codes are the PERMISSIONS_REQUEST_* values passed to requestPermissions, mapped here
     * to TYPE_* for setTrackAs with the stored track index. A denial or an empty result sets
     * nothing, and the pending pair is cleared after every result, including codes handled by the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Coming back from the background, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED triggers a new expansion, SAVED a load of a file at most
     * one day old, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio269590_PlaylistManager.readStatus(Audio269590.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
    /**
     * Called when the activity is being recreated for a configuration change; the flag keeps
     * onDestroy from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the track-info state so the dialog can be rebuilt after recreation. The fetched item
     * is saved only while non-null, which onCreate treats as a dialog still to show. The scroll
     * offset is read from the live dialog and written only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(STATE_TRACK_INFO_ITEM, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_WHEN_ACTION_READY, progressWhenActionReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }
    /**
     * Binds to SoundboardService, not AudioService, with its START action, unless a bind is
     * already done or in flight. Each of the three receivers is registered once; onStop
     * unregisters them and nulls the fields, so the null checks let the next onStart register
     * fresh ones.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                final Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START",
                        null, this, SoundboardService.class);
                intent.putExtra(EXTRA_PLAYER_TYPE, 1);
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
        // Register state receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
            intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(ACTION_POSITION_CHANGED);
            intentFilter.addAction(ACTION_TRACK_CHANGED);
            intentFilter.addAction(ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(ACTION_PLAYLIST_SAVED);
            intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            intentFilter.addAction(ACTION_PLAYLIST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service and unregisters the receivers. The cached title and seek-bar
     * views are dropped and looked up again when needed, and stopping progress collapses the
     * refresh item.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Audio269590_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        titleView = null;
        seekBar = null;
        stopProgress();
    }
    /**
     * -1 means no swatch color was found, in which case the previous toolbar color stays.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int paletteColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }
    /**
     * Leaving the activity by user choice stops playback unless the activity is being retained
     * across a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!retainingInstance &&
                    audioService.isPlaying()) {
                // Send a stop intent to the audio service
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
    }
    /**
     * Applies the mode to the service and the local list, then commits it under REPEAT_MODE, where
     * getRepeatMode reads it first. A null or empty message is silent, as the options menu passes;
     * the repeat indicator passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save the mode
        SharedPreferences settings = getSharedPreferences(ACTIVITY_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                //noinspection ApplySharedPref
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                // One Toast is reused, so quick repeated taps replace its text instead of queuing
                // several toasts.
                if (toast == null) {
                    toast = Toast.makeText(Audio269590.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Builds "title (album, artist, year)" from the non-empty parts, or the bare title when none
     * are present, appends the URI after a space for remote items, and uses the URI alone when
     * there is no title. The result is wrapped in the listening_to string in every case, even for
     * a null item, which wraps an empty value. Example: title "Intro", no album, artist "Band",
     * year "Y" gives "Intro (Band, Y)".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String status = "";
        if (audioItem != null) {
            String track = audioItem.title;
            if (track != null && track.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    status = track + " (";
                    if (hasAlbum) {
                        status += album;
                        if (hasArtist) {
                            status += ", " + artist;
                            if (hasYear) {
                                status += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                status += ", " + year;
                            }
                        }
                        status += ")";
                    } else {
                        if (hasArtist) {
                            status += artist;
                            if (hasYear) {
                                status += ", " + year;
                            }
                            status += ")";
                        } else {
                            if (hasYear) {
                                status += year;
                                status += ")";
                            }
                        }
                    }
                } else {
                    // Just use the current track
                    status = track;
                }
                if (audioItem.isRemote()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    status = audioItem.uri;
                }
            }
        }
        status = getString(R.string.listening_to, status);
        return status;
    }
    /**
     * Permissions handling stuff
     */
    private void checkStoragePermissionThenSet(final int targetRingtoneType, final int targetTrackIndex) {
        // Records the request, then checks the storage write permission. If it is granted, the
        // request code is mapped to a TYPE_* value, setTrackAs runs at once and the pending pair
        // is cleared. If not, it either explains first in an OK/Cancel dialog or asks directly,
        // using the request code as the permission request code so onRequestPermissionsResult can
        // finish the job.
        pendingType = targetRingtoneType;
        pendingTrackIndex = targetTrackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showOkCancelDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter, so the request sent
                                // is whatever is pending when OK is pressed.
                                ActivityCompat.requestPermissions(Audio269590.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // We can just go ahead and request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        targetRingtoneType);
            }
        } else {
            switch (targetRingtoneType) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setTrackAs(targetTrackIndex, TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAs(targetTrackIndex, TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setTrackAs(targetTrackIndex, TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Records the request and asks, in an OK/Cancel dialog, to open the system page where
     * write-settings access is granted for this package. OK opens it with
     * REQUEST_CODE_SYSTEM_SETTINGS so onActivityResult picks the chain up on return; Cancel, any
     * other button or dismissal clears the pending pair.
     */
    private void checkWriteSettingsThenSet(final int targetRingtoneType, final int targetTrackIndex) {
        pendingType = targetRingtoneType;
        pendingTrackIndex = targetTrackIndex;
        showOkCancelDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(intent, REQUEST_CODE_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showOkCancelDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }
    /**
     * Displays status in the track title area of the view.
     *
     * @param s
     */
    private void showStatus(String s) {
        // The text is kept in statusText so onSaveInstanceState can carry it across recreation;
        // the title view is looked up lazily because onStop and playTrack clear the cached
        // reference.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }
    /**
     * Local objects
     */
    AudioItem trackInfoItem;
    /**
     * The running track-info lookup, kept so dialog cancellation and onDestroy can cancel it; null
     * when none is running.
     */
    TrackInfoTask infoTask;
    /**
     * volatile makes a write on another thread visible to the UI thread that compares against it
     * in isNewHtml; it is also saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    private static final String STATE_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Vertical scroll of the info dialog, applied when the dialog is prepared and reset to 0
     * whenever the dialog is filled with a new result.
     */
    int trackInfoScrollY;
    /**
     * These ids must stay distinct from each other and from any the base class handles, since
     * onCreateDialog and onPrepareDialog switch on them and pass all others to super.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Receives the ringtone service's set and error broadcasts; registered in onStart and removed
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }
    /**
     * Turns playlist-manager broadcasts into screen and service updates. A loaded or expanded
     * playlist replaces the local one, keeps the current repeat and shuffle modes, is merged into
     * the service and shown; a failed load falls back to expanding from resources, and an
     * expansion error ends the progress display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Decided before the playlist is replaced, because the comparison must use the
                // list the service was given earlier; a service with no list counts as playing
                // this one too.
                boolean thisPlaying = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    thisPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio269590_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved back right away, whereas the expanded branch
                    // below does not save, since expandPlaylist already asked the manager to save
                    // after expanding.
                    savePlaylistState();
                    if (thisPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updatePlaylistViews();
                    updateProgressViews();
                    updateCacheViews();
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean thisPlaying = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    thisPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio269590_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (thisPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updateCacheViews();
                }
                stopProgress();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do
            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                String stat = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (stat != null) {
                    // valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus name; only ERROR_EXPANDING has an effect, ending the progress
                    // started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    // Receiver for audio cache service intents
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheViews();
        }
    }
    // Receiver for audio service intents
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isThisPlaying = isPlayingPlaylist();
            if (!isThisPlaying) return;
            if (ACTION_STATE_CHANGED.equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    // The bar's maximum is refreshed from the service duration on each update, so
                    // a new track's length applies without a separate track-changed step. Without
                    // a seek bar in the layout the update falls back to updateProgressViews.
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                    return;
                }
                updateProgressViews();
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                updateNowPlayingViews();
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
                // Nothing to do
            } else if (ACTION_ERROR.equals(action)) {
                // Set the title to the error message
                String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (message != null) {
                    showStatus(message);
                }
            }
        }
    }
    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and with
     * the player on a background thread, then redraws the list if anything changed. Items not in
     * the cache get no download-state changes, and the loops stop early once the task is
     * cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it without a null check.
         */
        Audio269590 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            // Brings the cache state of every playlist item up to date.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Offline saving being off counts the same as a missing file: a downloaded item is
                // unmarked, and a DOWNLOADED state without the flag falls back to NONE.
                boolean saveForOffline = CachePreferences.isCacheEnabled();
                boolean cacheAuto = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, isPlaying is false, so the current-item
                    // update further down is skipped for every row.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // Example: an item flagged downloaded whose file is gone is unmarked;
                            // one in state DOWNLOADED without the flag is marked if its file
                            // exists and offline saving is on, or reset to NONE otherwise. Both
                            // count as a change.
                            if (cacheItem.downloaded) {
                                if (!(saveForOffline && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    // File is not in offline storage any more
                                    activity.audioCacheService.markDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (saveForOffline && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.markDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, a QUEUED item that is cacheable and not a
                            // live stream is started, which is not counted as a change. PLAYING or
                            // STREAMING on an item that is not the one currently playing is reset
                            // to STOPPED.
                            if (cacheAuto && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentItem)) {
                                activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The item the service is playing gets STREAMING or PLAYING, or PAUSED
                        // when paused; a current item that is neither playing nor paused is left
                        // as it is.
                        if (isPlaying && isCurrentItem) {
                            // Update the current playback status of this item.
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setCacheStatus(uri, playState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a connected audio service only the downloaded-flag reconciliation
                    // runs, and no playback states are touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (saveForOffline && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.markDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (saveForOffline && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.markDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Object result) {
            // The background result is a boxed Boolean; a cancelled task or an unchanged result
            // leaves the list as it is.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void cancelTrackInfoRequest() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void updateTrackInfo() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void updateControls() {
        trackInfoScrollY = 0;
    }
}
