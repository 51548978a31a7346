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
 * Listens three ways: as the click listener for the transport buttons and the shuffle and repeat
 * indicators, and as the PlaylistAdapter's item-click and context-menu listener, so both row taps
 * and long presses arrive here with a row index.
 */
public class Audio269564 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds -1 until onCreate resolves it once from ThemeHelper; the share paths pass it to
     * ThemeHelper.getThemeName for the fallback text when no track text can be built.
     */
    int themeColor = -1;

    /**
     * Ids for the legacy showDialog mechanism: onCreateDialog builds each dialog once, and
     * onPrepareDialog refills it on every show; for the progress dialog that prepare step is what
     * starts the lookup.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Created in onCreate from the layout; most later methods dereference recyclerView without a
     * null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Context-menu group ids. onContextItemSelected dispatches on the group, while the menu item
     * id carries the playlist index of the long-pressed row.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_GET_TRACK_INFO = 6;
    private static final int GROUP_CACHE_AND_PLAY = 11;
    private static final int GROUP_PRECACHE_TRACK = 12;
    private static final int GROUP_CANCEL_CACHE = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY_TRACK_CACHED = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_TRACK = 18;
    private static final int GROUP_REMOVE_FROM_CACHE = 19;
    /**
     * These request codes serve both as permission request codes and as values of
     * pendingRequestType, so onRequestPermissionsResult can map a code straight back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen; onActivityResult resumes the
     * pending sound request when it comes back.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Key in the activity's private preferences under which saveScrollPosition stores the first
     * fully visible row.
     */
    private static final String listIndexKey = "listIndex";
    /**
     * Scroll offset of the track-info dialog's scroll view; read live in onSaveInstanceState and
     * re-applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text the track-info dialog shows; showTrackInfo fills them,
     * onPrepareDialog shows each section only when its string is non-empty, and they survive
     * recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog looks up its child
     * views on every show.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched. If it is still set when the state is saved, onCreate
     * treats the info dialog as showing and loads the playlist with a maximum age of zero.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup; it is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI by isNewBadHtml; it is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    private SeekBar seekBar;
    private Playlist currentPlaylist;
    private MenuItem refreshMenuItem;
    /**
     * pendingRequestType and pendingItemIndex remember which sound type and which row the user
     * chose while a permission dialog or the settings screen is open; -1 means nothing is pending,
     * and each outcome path resets both.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * The last text put in the track title view; onCreate shows it again from the saved state.
     */
    private String statusText;
    boolean showingTrackInfo;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
     * checks it and starts the animation once the item is inflated.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the options menu keeps the refresh item; set when the playlist is
     * expandable, that is, built by the playlist manager.
     */
    private boolean needRefreshAction;
    private boolean playlistIsExpandable;
    /**
     * One toast reused for repeat-mode messages, so a new message replaces the text of the shown
     * one instead of queueing another toast.
     */
    private Toast toast = null;
    private TextView currentTimeView;
    private boolean notificationEnabled = true;
    private TextView trackTitleView;
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceBinding marks a bind
     * in flight, so onStart and playTrack do not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each run flips currentTimeView between visible and invisible and inverts titleBlinkOn, so
     * repeated runs make the time text blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause;
     * onUserLeaveHint and onDestroy read it to avoid stopping playback when the activity is merely
     * recreated.
     */
    private boolean configChanging;
    private boolean autoPlayPending;
    /**
     * Row to play as soon as both the playlist and the service are available, read from the
     * launching intent's AutoPlayTrack extra; -1 means none. Whichever of onServiceConnected or
     * refreshAdapter consumes it resets it.
     */
    private int autoPlayTrackIndex = -1;
    private boolean titleBlinkOn = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Connection to the player service; the binder is a ServiceBinder whose reference yields the
     * service instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The weak-style reference may yield null, which is why the block below checks
            // audioService again before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // If the service holds no playlist, it is given this one without autoplay. If it
            // already holds the same playlist, this activity adopts the service's instance
            // instead, so the adapter shows the service's current index and state; a different
            // playlist in the service is left untouched.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Autoplay is consumed here when the service connects after the playlist is ready:
                // a specific row takes precedence over the generic pending flag, which plays row
                // 0. Both are reset so refreshAdapter does not play again.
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
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheConnected;
    /**
     * Connection to the cache service. On connect it selects audio_cache.dat as the current cache
     * file and merges the per-activity file Audio269564_cache.dat into it; on disconnect it also
     * drops playlistHolder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio269564_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            playlistHolder = null;
        }
    };
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistHolder playlistHolder;
    private int playbackPositionA = -536870913;
    private int playbackPositionB = -536870913;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarSwatch;
    /**
     * Created on the main thread with the activity, so runnables posted from task callbacks run on
     * the UI thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation seen in onCreate; onPause stops playback only when the rotation is still
     * the same, so leaving the screen stops audio but a rotation does not.
     */
    private int initialRotation = -1;
    /**
     * Copies the service position to the seek bar and time label. A position of -1 means no
     * position, and the label then shows 0:00. It re-posts itself every 1000 ms only while the
     * service is playing, so pausing ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * True only for MEDIA_MOUNTED, so read-only or missing storage both count as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Evaluates to "soundboard_event": "Soundboard" lower-cased plus the "_event" suffix.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Records the request, then checks the storage permission. Without it, it either shows a
     * rationale dialog whose OK requests the permission, or requests it directly, using the
     * request type as the request code; onRequestPermissionsResult then finishes the job with
     * pendingItemIndex. With it, the sound is set at once and the pending state is cleared.
     */
    private void setSoundWithPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, so which tells OK from
                                // Cancel; any answer other than OK abandons the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType is passed as the request code so the
                                        // result can be matched to the right sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio269564.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
            // Returns with the pending fields still set, because the permission result or
            // rationale dialog arrives later and needs them.
            return;
        }

        // Maps the request code to a RingtoneManager type; an unknown code sets nothing but still
        // clears the pending state.
        switch (requestType) {
            case REQUEST_SET_RINGTONE:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Validates in order, with a toast and early return on each failure: storage mounted, playlist
     * present, index valid, track not a live stream, and for ringtones a telephony-capable device.
     * Then SetRingtoneService receives the item, the playlist's folder and the sound type, and
     * reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (currentPlaylist.isValidIndex(itemIndex))
            audioItem = currentPlaylist.getItem(itemIndex);
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no finite file, so it cannot become a ringtone, notification or alarm
        // sound.
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only ringtones need a phone; notification and alarm sounds are still allowed on devices
        // without telephony.
        if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", soundType);

        startService(intent);
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as a
     * non-phone device.
     */
    private boolean isPhoneDevice() {
        boolean isPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            isPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return isPhone;
    }

    /**
     * Gives the user-facing name for the toasts; any type other than the three RingtoneManager
     * types throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist with the given maximum file age.
     * 86400000 ms is 24 hours, and onCreate passes 0 while track info is showing. The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter leading to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxFileAgeMillis) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.action.LOAD", null,
                this, Audio269564_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269564_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
        startService(intent);
    }

    /**
     * Publishes an empty playlist shell with this activity's id, modes and class name as the
     * manager's current playlist, then passes the four resource array ids so the manager fills it
     * and, through SAVE_AFTER_EXPANDING, saves it. Completion arrives as PLAYLIST_EXPANDED or
     * ERROR, both of which stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269564_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269564/playlist_9";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The shell must be in place before startService, because the manager works on its current
        // playlist rather than on anything in the intent.
        Audio269564_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269564_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269564_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269564_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269564_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269564_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The intent carries only the file name, so currentPlaylist is published to the manager's
     * static slot first; the manager saves whatever is there when it handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.action.SAVE", null,
                this, Audio269564_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269564_playlist.json");
        Audio269564_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    // Hands the playlist to the service, keeping the track the service is on selected.
    private void updateServicePlaylist(Playlist playlist) {
        // Without a service or a playlist there is nothing to hand over.
        if (audioService == null || playlist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();

            // When the service's playlist differs from currentPlaylist and is not even the same
            // logical playlist as the new one, it returns without touching the service, leaving
            // the other playlist playing.
            if (!servicePlaylist.matches(currentPlaylist)) {
                if (!servicePlaylist.isSamePlaylist(playlist))
                    return;

                // The service index is kept only if it still points at the item the service is
                // playing. For example, if it says 3 but row 3 holds a different track, the
                // playing track is looked up in the new list by identity and then by URI, and -1
                // results if neither is found.
                int playlistIndex = servicePlaylist.getCurrentIndex();
                boolean updatePlaylistIndex = playlistIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem());
                if (updatePlaylistIndex) {
                    AudioItem serviceTrack = audioService.getCurrentItem();
                    if (serviceTrack != null) {
                        playlistIndex = playlist.indexOf(serviceTrack);
                        if (playlistIndex == -1)
                            playlistIndex = playlist.indexOfUri(serviceTrack.uri);
                    } else
                        playlistIndex = -1;
                }
                if (playlist.isValidIndex(playlistIndex))
                    playlist.setCurrentIndex(playlistIndex);
            }
            // The playback state is copied whenever the service holds any playlist, even when
            // the index was not updated.
            playlist.playbackState = audioService.getPlaybackState();
        }
        // The service always ends up with the new playlist instance in player type 1.
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then restores the saved
     * scroll row. Pending autoplay runs only if the service is stopped, or paused on a different
     * playlist, so an active session on this playlist is not restarted. The autoplay state is
     * cleared either way, so it fires at most once.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        // The same object acts as the context, the click listener and the context-menu listener of
        // the adapter.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio269564));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        restoreScrollPosition();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (currentPlaylist != null)
                shuffleMode = currentPlaylist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Prefers the mode saved in shared preferences, so the choice from the menu or the repeat
     * indicator survives restarts; the playlist, the service and OFF serve as fallbacks when no
     * saved mode is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (currentPlaylist != null)
                repeatMode = currentPlaylist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Reads the enum name stored under REPEAT_MODE in a shared preferences file, defaulting to OFF
     * when the key is missing; Enum.valueOf throws IllegalArgumentException for a name that is not
     * a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final String PREFERENCES_NAME = "com.dranenix.voicesofmlbb.SoundBoardActivity";
        final String repeatModeKey = "REPEAT_MODE";

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(repeatModeKey, Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, then persists it with a synchronous commit
     * so getRepeatMode reads it back at once. The toast appears only for non-empty text; the
     * options menu passes null, so its changes are silent, while the indicator shows a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        final String PREFERENCES_NAME = "com.dranenix.voicesofmlbb.SoundBoardActivity";
        final String repeatModeKey = "REPEAT_MODE";

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null)
            currentPlaylist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(repeatModeKey, repeatMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            if (statusText != null && statusText.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(statusText);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269564");
    }

    /**
     * Sets the current index first, so the playlist the service receives already points at the
     * chosen row. Nothing happens unless the adapter has an item at that position and the service
     * is connected. The play intent goes to the service's own class with TRACK_INDEX, and the
     * service is bound again if the connection was lost.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null)
            track = (AudioItem) adapter.getItem(position);
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                startService(intent);

                // Cleared so showTrackTitle looks the view up again instead of writing to a stale
                // reference.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * If the refresh menu item exists, its action view is expanded now; otherwise the flag makes
     * onCreateOptionsMenu start it once the menu is inflated.
     */
    private void startRefreshAnimation() {
        boolean delayedStart = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delayedStart = false;
        }
        startProgressWhenActionReady = delayedStart;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start an animation that is
     * already over.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenActionReady = false;
    }

    /**
     * True when the service holds the same logical playlist; prev and next use it to decide
     * whether to drive the service or only move the list, and AudioServiceReceiver uses it to
     * ignore other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 no special grant is needed; from API 23 on, Settings.System.canWrite reports
     * whether the user allowed this app to change system settings.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsAllowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            writeSettingsAllowed = Settings.System.canWrite(this);
        else
            writeSettingsAllowed = true;
        return writeSettingsAllowed;
    }

    /**
     * Stores the pending request and asks the user to allow writing system settings. OK opens the
     * system screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult resumes the
     * request from the pending fields; Cancel, back or touching outside clears them.
     */
    private void requestWriteSettings(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share the listener, which tells them apart by the which argument; dismissing
     * without a button reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Checks that a cached file for the given cache entry exists on storage.
    private boolean isCachedFilePresent(String localFile) {
        // Also false when no cache service is connected or the name is null or empty, which
        // CacheSyncTask then handles as a missing file.
        return audioCacheService != null && localFile != null && localFile.length() > 0
                && new File(audioCacheService.getLocalPath(localFile)).exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app; onStart registers the three receivers with this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269564_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size does not depend on the adapter contents, so RecyclerView can skip relayout when
        // the list changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ThemeHelper.getThemeColor(this);

        boolean restartingProcess = false;
        // A local that shadows the field; it is also forced true when a lookup was in flight, so
        // the playlist load below uses a maximum age of zero.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Each key here must match the one onSaveInstanceState writes, or the value silently
            // comes back null, false or zero.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-displays the last status text, such as a playback error, after recreation.
            if (statusText != null)
                showTrackTitle(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            if (intent.getBooleanExtra("fromNotification", false))
                restartingProcess = false;
        }
        autoPlayPending = restartingProcess;

        // When the manager is idle, the playlist is either loaded from its JSON file, keeping the
        // refresh action, or built directly from the four resource arrays and shown at once. When
        // the manager is still busy, for example after recreation mid-load, the activity just
        // waits for its broadcast.
        if (!Audio269564_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio269564_track_types,
                    R.array.Audio269564_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269564/playlist_9";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio269564_track_files,
                        R.array.Audio269564_track_titles,
                        R.array.Audio269564_track_descriptions,
                        R.array.Audio269564_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                // The resource path needs no manager round trip, so the adapter is filled right
                // away.
                currentPlaylist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation both flags were already restored from
                // the saved state.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio269564_track_types, R.array.Audio269564_track_files);
            }
            // Restarts the spinner for an expansion that outlived the previous instance.
            if (Audio269564_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Saved for onPause, which compares it with the rotation at pause time.
        if (display != null)
            initialRotation = display.getRotation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269564_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackground, int foreground) {
        // -1 means no swatch was found, so the previous value is kept.
        if (swatchBackground != -1)
            toolbarSwatch = swatchBackground;
    }

    /**
     * The share item is pinned to the action bar when showShareAction is set and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and refreshMenuItem
     * is captured so a deferred animation can start now; otherwise the reference is cleared so
     * later animation calls skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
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
        // Checks the repeat submenu entry that matches the current mode each time the menu opens;
        // any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem modeSelection = modeMenu.findItem(menuItemId);
                if (modeSelection != null)
                    modeSelection.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();

        boolean handled = false;

        switch (menuItemId) {
            case R.id.shuffle_mode_off:
                break;

            case R.id.shuffle_mode_on:
                break;

            // Repeat changes are handled only once a playlist exists; otherwise the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;

            // Builds the share text from the service's now-playing text when it is active, adding
            // the URI for remote items. Otherwise it describes the playlist's current item. If
            // both give nothing, the text names the theme instead.
            case R.id.share:
                handled = true;
                String listeningToText = "";

                if (audioService != null && audioService.isActive()) {
                    String playingStatus = audioService.getNowPlayingText();

                    // A now-playing text equal to the no_track string means nothing is playing, so
                    // it is not shared.
                    if (playingStatus != null &&
                            playingStatus.length() > 0 && !playingStatus.equals(getString(R.string.no_track)))
                        listeningToText = getString(R.string.listening_to, playingStatus);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningToText.length() > 0)
                            listeningToText += " ";
                        listeningToText += audioItem.uri;
                    }
                } else if (currentPlaylist != null) {
                    if (currentPlaylist.getCurrentIndex() != -1)
                        listeningToText = getListeningToText(currentPlaylist.getCurrentItem());
                }
                if (listeningToText.length() == 0)
                    listeningToText = getString(R.string.listening_to,
                            ThemeHelper.getThemeName(this, themeColor));

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(sharingIntent);
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio269564.this, audioService.getClass()));
                handled = true;
                break;

            // The scroll row is saved before expanding, so refreshAdapter can restore it when the
            // expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269564");
                handled = true;
                break;
        }

        // Unhandled items, including the two shuffle entries, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();
        // Hands the current playlist to the service and plays its current index, or index 0 when
        // there is no playlist, with player type 1 in both the service field and the intent.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269564");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
        } else if (viewId == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist it moves to the previous track itself.
            // Otherwise only the list's own current index moves and the rows are redrawn, without
            // starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                getString(R.string.audio_shuffle_is_on);
            else
                getString(R.string.audio_shuffle_is_off);
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
            // again, and shows a toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Entries are added only for a valid row. Each uses the row index as its item id, so
        // onContextItemSelected can recover the row; the ringtone entry also requires a phone
        // device.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(itemIndex)) {
            AudioItem audioItem = currentPlaylist.getItem(itemIndex);
            if (audioItem != null)
                menu.setHeaderTitle(audioItem.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && isPhoneDevice())
                menu.add(GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(GROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 means the item did not come from a track row, so the superclass handles it.
        int itemIndex = item.getItemId();
        if (itemIndex == -1)
            return super.onContextItemSelected(item);

        boolean canWriteSettings = canWriteSettings();

        Intent intent = null;

        switch (item.getGroupId()) {
            // For each sound type the write-settings grant is checked first and the storage
            // permission afterwards inside setSoundWithPermission; a missing grant detours through
            // the settings screen and resumes via onActivityResult.
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings)
                        setSoundWithPermission(REQUEST_SET_RINGTONE, itemIndex);
                    else
                        requestWriteSettings(REQUEST_SET_RINGTONE, itemIndex);
                }
                break;

            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings)
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION, itemIndex);
                    else
                        requestWriteSettings(REQUEST_SET_NOTIFICATION, itemIndex);
                }
                break;

            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings)
                        setSoundWithPermission(REQUEST_SET_ALARM, itemIndex);
                    else
                        requestWriteSettings(REQUEST_SET_ALARM, itemIndex);
                }
                break;

            case GROUP_SHARE:
                if (shareEnabled) {
                    // A missing item or missing playlist becomes a toast; only a built intent
                    // starts the share chooser.
                    int errorMessageId = 0;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                        if (audioItem != null) {
                            String listeningToText = getListeningToText(audioItem);
                            if (listeningToText.length() == 0)
                                listeningToText = getString(R.string.listening_to,
                                        ThemeHelper.getThemeName(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                    }
                    if (errorMessageId != 0)
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case GROUP_GET_TRACK_INFO:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;

                        // Showing the progress dialog is what starts the lookup, because
                        // onPrepareDialog launches the task.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            // Builds a PendingIntent that plays the row after its download finishes. It carries
            // the playlist id, the manager prefix, the title and a pending load intent so the
            // service can rebuild the playlist. The download is then started directly on the cache
            // service when connected, or through a DOWNLOAD intent with autoplay set.
            case GROUP_CACHE_AND_PLAY:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh IdGenerator request code, because
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one and reused.
                        int requestId = IdGenerator.nextId();

                        String trackTitle = audioItem.title;

                        Intent playTrackIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                                null, this, AudioService.class);
                        playTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemIndex);
                        playTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null)
                            playTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio269564_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", trackTitle);
                        Intent loadIntent = Audio269564_PlaylistManager.createLoadIntent(this, "Audio269564_playlist.json");
                        playTrackIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent playTrackPending = PendingIntent.getService(this, requestId,
                                playTrackIntent, 0);
                        if (playTrackPending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playTrackPending);
                            } else {
                                Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
                                        playTrackPending);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio269564");
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Downloads ahead without playing; live streams and uncacheable items are skipped.
            case GROUP_PRECACHE_TRACK:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case GROUP_CANCEL_CACHE:
                // Cancelling needs a connected cache service; there is no intent fallback for it.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Streaming and playing a cached copy both go through playTrack.
            case GROUP_STREAM:
            case GROUP_PLAY_TRACK_CACHED:
                playTrack(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269564");
                break;

            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing, so a long press on another row never affects the playing track.
            case GROUP_PAUSE:
                if (audioService != null && currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            Audio269564.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case GROUP_STOP:
                if (audioService != null && currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            Audio269564.this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the playing row the service seeks to 0 and the cached progress is reset; for any
            // other row only the cached progress is reset, which needs the cache service. The rows
            // are redrawn only when something changed.
            case GROUP_RESET_TRACK:
                if (audioService != null && currentPlaylist != null) {
                    boolean needsIndicatorRefresh = false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setCacheProgress(currentPlaylist.getUri(itemIndex), 0);
                        needsIndicatorRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(currentPlaylist.getUri(itemIndex), 0);
                        needsIndicatorRefresh = true;
                    }
                    if (needsIndicatorRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy through the connected service, or through a DELETE intent
            // when none is connected.
            case GROUP_REMOVE_FROM_CACHE:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group reports the item as handled, even when a condition above stopped it
        // from doing anything.
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the REQUEST_SET_* value that was passed when asking. On a grant the
        // sound is set for pendingItemIndex; an empty result, such as an interrupted request, or a
        // denial does nothing.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including ones passed to the superclass, so a stale request
        // cannot fire later.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Back from the system settings screen: if the grant is now present, the pending
                // request resumes and may still ask for the storage permission; otherwise it is
                // dropped.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingItemIndex != -1)
                        setSoundWithPermission(pendingRequestType, pendingItemIndex);
                } else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-syncs an expandable playlist from the manager's last recorded status: an EXPANDED
        // status triggers another expansion, while a SAVED one reloads the file with a 24-hour
        // maximum age.
        if (playlistIsExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio269564_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The preferred player type is re-read on each start, so a change made elsewhere takes
        // effect on return.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binds to the soundboard service, which playerConnection then treats as an AudioService;
        // the two flags prevent a second bind while one is pending or active.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent soundboardIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START",
                    null, this, SoundboardService.class);
            soundboardIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(soundboardIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so start and stop stay paired without double registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen stops playback; a rotation does not, because the current rotation no
        // longer equals the one this instance recorded in onCreate.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation)
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio269564.this, audioService.getClass()));
            }
        }

        saveScrollPosition();

        // onRetainCustomNonConfigurationInstance runs after onPause during recreation, so clearing
        // here leaves the flag true only for the onDestroy of a configuration change.
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is idle, so a save does not collide with a
        // save or expansion already running.
        if (playlistIsExpandable) {
            if (!Audio269564_PlaylistManager.isSavingOrExpanding(Audio269564.this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding here pairs with the bind in onStart; both flags are reset so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears the deferred flag; an expansion still running restarts
        // it through onCreate or onRestart.
        stopRefreshAnimation();
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            // OK and cancel both clear showingTrackInfo, so the dialog is not reopened from saved
            // state after it was closed.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next showDialog
                // rebuilds it and onPrepareDialog starts a fresh lookup; without a running task
                // the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Each section's heading, divider and text are shown only when its field is
                // non-empty and hidden with GONE otherwise; the title falls back to a no-title
                // string.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null)
                            titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.VISIBLE);
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null)
                                artistHeading.setVisibility(View.GONE);
                            if (artistLine != null)
                                artistLine.setVisibility(View.GONE);
                            if (artistTextView != null)
                                artistTextView.setVisibility(View.GONE);
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.VISIBLE);
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null)
                                albumHeading.setVisibility(View.GONE);
                            if (albumLine != null)
                                albumLine.setVisibility(View.GONE);
                            if (albumTextView != null)
                                albumTextView.setVisibility(View.GONE);
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.VISIBLE);
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null)
                                yearHeading.setVisibility(View.GONE);
                            if (yearLine != null)
                                yearLine.setVisibility(View.GONE);
                            if (yearTextView != null)
                                yearTextView.setVisibility(View.GONE);
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null)
                                shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null)
                                shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastTextView != null)
                                shoutcastTextView.setVisibility(View.GONE);
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        } else {
                            if (descriptionHeading != null)
                                descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null)
                                descriptionLine.setVisibility(View.GONE);
                            if (descriptionTextView != null)
                                descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                AudioItem trackItem = gettingTrackInfoItem;
                if (trackItem != null) {
                    // A live stream is queried only when its URI differs from lastBadHtml.
                    // Otherwise it goes straight to the dialog with an empty result, and
                    // showTrackInfo then shows only the title.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            gettingTrackInfoItem = trackItem;

                            // The listener receives the stream lookup result and is tied to this
                            // activity and the item; the task is kept in trackInfoTask so it can
                            // be cancelled.
                            Downloader.DownloadListener listener = new Audio269564TrackDownloadListener(this, trackItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {trackItem.uri});
                        } else
                            showTrackInfo(trackItem, DownloadResult.empty());
                    } else {
                        gettingTrackInfoItem = trackItem;

                        TrackInfoCallback listener = new Audio269564TrackInfoLoadedCallback(this, trackItem);

                        // Asset tracks are opened from the app's assets under the playlist folder;
                        // for example folder "sounds" and uri "a.wav" give "sounds/a.wav", while
                        // an empty or null folder uses the uri alone.
                        if (trackItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = trackItem.uri;
                                String subPath = currentPlaylist.folder;
                                if (subPath != null && !"".equals(subPath))
                                    fileName = subPath + "/" + fileName;

                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                // On a failed open the lookup is abandoned and the show runnable
                                // is posted, so the user still leaves the progress dialog.
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null)
                                    handler.post(new Audio269564ShowTrackInfoRunnable(this, trackItem));
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {trackItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, an error runnable is posted instead, so the
                    // progress dialog does not stay open.
                    if (handler != null)
                        handler.post(new Audio269564TrackInfoErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clears the lookup state at once on the calling thread, then posts the dialog work to the UI
     * thread, where the progress dialog is replaced by the filled info dialog.
     */
    void showTrackInfo(final AudioItem track, final DownloadResult downloadResult) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A real result puts the stream's song title under the track title; for
                    // example track "Radio" with song "Tune" gives Radio, a blank line, then Tune.
                    // It also lists online status, listener counts and bitrate. A null result or
                    // the DownloadResult.empty() instance shows only the title. Artist, album and
                    // year are always blanked, so those sections stay hidden.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (downloadResult.getSongTitle().length() > 0) ?
                                (track.title + lineSeparator + lineSeparator + downloadResult.getSongTitle()) :
                                track.title;
                        trackInfoShoutcast = getString(downloadResult.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, downloadResult.currentListeners,
                                        downloadResult.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, downloadResult.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, downloadResult.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs only when the activity is being recreated for a configuration change, which is what
        // marks configChanging.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The in-flight item is saved so onCreate can treat the dialog as still showing after
        // recreation.
        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollViewView != null) {
                    trackInfoScrollY = scrollViewView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
        // Pressing home or switching apps stops playback, except during a configuration change.
        if (audioService != null && !configChanging && audioService.isPlaying())
            startService(new Intent(audioService.getStopAction(), null,
                    Audio269564.this, audioService.getClass()));
    }

    @Override
    public void onDestroy() {
        // Final destruction stops playback; recreation for a configuration change keeps it
        // running.
        if (audioService != null && !configChanging) {
            if (audioService.isPlaying())
                startService(new Intent(audioService.getStopAction(), null,
                        Audio269564.this, audioService.getClass()));
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        // Dropped before super so no later callback on this instance reaches the service.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Describes a track for sharing. With a title, album, artist and year are added in parentheses
     * when present: title "T", album "A" and year "Y" give "T (A, Y)". Remote items add a space
     * and the URI. Without a title the URI alone is used. The result is always wrapped in the
     * listening_to string, even when empty.
     */
    private String getListeningToText(AudioItem audioItem) {
        String listeningToText = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String year = audioItem.year;

                String description = "";

                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    description = trackTitle + " (";
                    if (hasAlbum) {
                        description += albumName;
                        if (hasArtist) {
                            description += ", " + artistName;
                        }
                        if (hasYear)
                            description += ", " + year;
                    } else {
                        if (hasArtist) {
                            description += artistName;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else if (hasYear) {
                            description += year;
                        }
                    }
                    description += ")";
                } else
                    description = trackTitle;
                if (audioItem.isRemote()) {
                    if (description.length() > 0)
                        description += " ";
                    description += audioItem.uri;
                }
                listeningToText = description;
            } else {
                String audioFileName = audioItem.uri;
                if (audioFileName != null && audioFileName.length() > 0)
                    listeningToText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, listeningToText);
    }

    private void saveScrollPosition() {
        if (this.layoutManager == null)
            return;

        // -1 means no row is completely visible, as in an empty list, so row 0 is stored instead.
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;


        // getPreferences is private to this activity, so the key cannot collide with other
        // screens.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(listIndexKey, listIndex);
                editor.commit();
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Row 0 when nothing was saved; the stored row is applied as is and is not checked
            // against the current list size.
            int listIndex = prefs.getInt(listIndexKey, 0);

            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
    }

    private void showTrackTitle(String trackTitle) {
        // Also kept in statusText so the text survives recreation through the saved state.
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private boolean isNewBadHtml(String html) {
        // A null URI is never new, so a live stream without a URI is never queried.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Receives the manager's results. A loaded or expanded playlist replaces currentPlaylist,
     * keeps the saved repeat and shuffle modes and is handed to the service; a failed load leads
     * to an expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service's
                // playlist with the previous list.
                boolean setPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadingPlaylist = Audio269564_PlaylistManager.getCurrentPlaylist();
                if (loadingPlaylist != null) {
                    currentPlaylist = loadingPlaylist;
                    currentPlaylist.repeatMode = savedRepeatMode;
                    currentPlaylist.shuffleMode = savedShuffleMode;
                    updateServicePlaylist(currentPlaylist);

                    refreshAdapter();
                    // Saved again right after loading, so the file holds the modes and state just
                    // applied.
                    savePlaylist();

                    if (setPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio269564_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = savedRepeatMode;
                    currentPlaylist.shuffleMode = savedShuffleMode;
                    updateServicePlaylist(currentPlaylist);

                    refreshAdapter();

                    if (setPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.Audio269564.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException if the status name is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // A state change redraws every row so their playback indicators match the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily because onStop drops the reference.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum comes from the service duration each time, so the bar scales
                        // to the current track.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);

                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(position));
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                // Errors are shown in the track title view, which also keeps the text for
                // recreation.
                if (errorMessage != null)
                    showTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with files on storage and with the service's playback, off the main
     * thread. The activity field must be assigned before execute. It returns whether anything
     * changed, so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio269564 activity;

        @Override
        protected final Object doInBackground(Object[] paramsArray) {
            int playlistSize;
            int playlistIndex;
            AudioItem playlistItem;
            String playlistItemUri;
            CacheItem cacheItem;
            CacheItem.CacheState cacheItemState;

            boolean refresh = false;

            // Nothing is done without both a playlist and a cache service.
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean downloadQueue = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current track is taken from
                    // AudioItem.empty(), so sameTrack is computed against that placeholder.
                    AudioItem serviceTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    playlistSize = activity.currentPlaylist.size();
                    for (playlistIndex = 0; playlistIndex < playlistSize; ++playlistIndex) {
                        if (isCancelled())
                            break;

                        playlistItem = activity.currentPlaylist.getItem(playlistIndex);
                        if (playlistItem == null)
                            continue;

                        playlistItemUri = playlistItem.uri;
                        boolean sameTrack = playlistItem.isSameAs(serviceTrack);
                        if (activity.audioCacheService.isInCache(playlistItemUri)) {
                            cacheItem = activity.audioCacheService.getCacheItem(playlistItemUri);
                            // A downloaded entry whose file is gone, or whose caching is disabled,
                            // loses its downloaded mark. An entry in DOWNLOADED state without the
                            // mark gets the mark if its file exists, or is reset to NONE
                            // otherwise.
                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.markDownloaded(playlistItemUri, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                    activity.audioCacheService.markDownloaded(playlistItemUri, true);
                                else
                                    activity.audioCacheService.setCacheStatus(playlistItemUri, CacheItem.CacheState.NONE);
                                refresh = true;
                            }

                            cacheItemState = cacheItem.state;
                            // QUEUED entries start downloading only when auto-download is on. A
                            // PLAYING or STREAMING entry on any row other than the service's
                            // current track becomes STOPPED.
                            if (downloadQueue && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
                                    activity.audioCacheService.download(playlistItem.uri);
                            } else if (cacheItemState == CacheItem.CacheState.PLAYING ||
                                    cacheItemState == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !sameTrack) {
                                    activity.audioCacheService.setCacheStatus(playlistItemUri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                        }

                        // Only the service's current track on this playlist continues to the
                        // playback-state update below.
                        if (!samePlaylist || !sameTrack)
                            continue;

                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, depending on isStreaming, and PAUSED while paused.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming())
                                activity.audioCacheService.setCacheStatus(playlistItemUri, CacheItem.CacheState.STREAMING);
                            else
                                activity.audioCacheService.setCacheStatus(playlistItemUri, CacheItem.CacheState.PLAYING);
                            refresh = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setCacheStatus(playlistItemUri, CacheItem.CacheState.PAUSED);
                            refresh = true;
                        }
                    }
                } else {
                    // Without a service only the downloaded-mark reconciliation runs; playback
                    // states are left as they are.
                    playlistSize = activity.currentPlaylist.size();
                    for (playlistIndex = 0; playlistIndex < playlistSize; ++playlistIndex) {
                        if (isCancelled())
                            break;

                        playlistItem = activity.currentPlaylist.getItem(playlistIndex);
                        if (playlistItem == null)
                            continue;

                        playlistItemUri = playlistItem.uri;
                        if (!activity.audioCacheService.isInCache(playlistItemUri))
                            continue;

                        cacheItem = activity.audioCacheService.getCacheItem(playlistItemUri);
                        if (cacheItem.downloaded) {
                            if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                continue;

                            activity.audioCacheService.markDownloaded(playlistItemUri, false);
                            refresh = true;
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                activity.audioCacheService.markDownloaded(playlistItemUri, true);
                            else
                                activity.audioCacheService.setCacheStatus(playlistItemUri, CacheItem.CacheState.NONE);
                            refresh = true;
                        }
                    }
                }
            }

            // The boolean is autoboxed into the Object result, which onPostExecute unboxes.
            return refresh;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean refresh = (Boolean) result;

            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackViews() {
        // The next showDialog then runs onCreateDialog again, which inflates a new trackInfoView.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackDialog() {
        trackInfoScrollY = 0;
    }
}
