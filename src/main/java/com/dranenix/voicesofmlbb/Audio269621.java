/*
 * Runs a soundboard screen that lists the tracks of one playlist and drives a bound player
 * service. The playlist is either built directly from resource arrays or loaded and expanded by a
 * separate playlist-manager service, which reports back through local broadcasts. Transport
 * buttons, list taps and context-menu entries turn into intents sent to the player or cache
 * service. Broadcast receivers are registered in onStart and unregistered in onStop, and they feed
 * player state, position, errors and playlist results back into the list and seek bar. Setting a
 * track as a system sound first goes through a write-settings step, then a storage-permission
 * step. Track-info lookups show a progress dialog while a background task runs, then a results
 * dialog whose fields are saved across rotation.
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
 * The activity registers itself as the adapter's click and context-menu listener, so row taps
 * reach onItemClick and long-presses reach onCreateItemContextMenu. It also serves as the click
 * listener for the transport buttons handled in onClick.
 */
public class Audio269621 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog and removeDialog. onCreateDialog builds a dialog for each
     * id, and onPrepareDialog fills it or starts its lookup.
     */
    private static final int X_DIALOG_TRACK_INFO = 2;
    private static final int X_DIALOG_TRACK_INFO_IN_PROGRESS = 3;
    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes them and onCreate reads them
     * back, so each key must stay the same in both places.
     */
    private static final String LAST_STREAM_ERROR = "LastBad7Html";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_DISPLAYED = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_STATUS = "StatusText";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    /**
     * Key for the saved list position, kept in this activity's own preferences rather than in the
     * bundle, so the position also survives a full restart.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_PENDING = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Launch-intent extra that names a track index to start automatically; -1 or missing means no
     * explicit track.
     */
    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_TRACK_INDEX = "com.dranenix.voicesofmlbb.extra.TRACK_INDEX";
    /**
     * Sound types sent to SetRingtoneService as the RINGTONE_TYPE extra. They differ from the
     * context-menu group ids 1, 2 and 3: group 3 maps to ALARM_SOUND, which is 4.
     */
    private static final int RINGTONE_SOUND = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 4;
    /**
     * Also serves as the permission request code for the ringtone case, because
     * checkStoragePermissionAndSet uses the menu group id as the request code.
     */
    private static final int STORAGE_PERMISSIONS_REQUEST = 1;
    /**
     * Both actions are in the filter of ringtoneReceiver, registered in onStart.
     */
    private static final String SET_RINGTONE_STATUS = "com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET";
    private static final String ONLY_ONCE = "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR";

    private static boolean sFirstRun = true;
    /**
     * Static, so all instances of this activity share one checker, which isParentReachable
     * queries.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last status or error line shown in the title view; saved in the bundle and re-applied in
     * onCreate.
     */
    private String statusText;
    /**
     * Filled in by playerConnection and cleared in onDestroy. Most controls do nothing while it is
     * null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. Cache menu actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The track-info fields hold what the info dialog shows. onPrepareDialog reads them, and they
     * are mirrored into the bundle so the dialog can be rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info lookup is pending or running. A non-null value after restore counts as a
     * pending lookup in onCreate.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URI in hasNewErrorHtml to decide whether a live-stream lookup runs.
     * It is volatile, so a write from another thread is visible to the main thread.
     */
    volatile String lastErrorHtml;
    /**
     * True when the resource arrays need expanding by the playlist manager. It controls the
     * refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. Either the service
     * connection or setupList consumes it once by playing track 0.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs after onPause during a
     * configuration change. It is still true in onDestroy, so rotation does not stop playback.
     * onPause resets it for the next cycle.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the menu existed.
     * onCreateOptionsMenu starts it once the refresh item is found.
     */
    private boolean actionProgressPending;
    /**
     * Keeps the refresh item in the options menu. When false, onCreateOptionsMenu removes the
     * item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be shown with content. OK or cancel clears it, and
     * onPrepareDialog skips filling the dialog when it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistHolder playlistLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Takes ThemeHelper.getThemeColor on the first create. getThemeName uses it to build fallback
     * share text when no track description is available.
     */
    int sourceIndex = -1;
    /**
     * Pending sound-setting request, made of the menu group (1 to 3) and the playlist index. It is
     * kept across the permission dialogs and activity results; -1 in both means nothing is
     * pending.
     */
    private int pendingMediaType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused toast, so quick repeat-mode taps replace the text instead of stacking toasts.
     */
    private Toast toast = null;
    private int pendingFlags = -536870913;
    private int savedFlags = -536870913;
    /**
     * serviceBound and bindRequested together stop onStart and playTrack from calling bindService
     * twice. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu and options-menu entries are offered.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = false;
    private boolean showShareAction = false;
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables can touch
     * dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate. onPause compares against it to tell a rotation from a
     * real leave.
     */
    private int initialRotation = -1;
    /**
     * Explicit track to play, read from the launch intent. It is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, agrees with the service on which playlist instance is current, then performs any
     * pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder carries a reference to the service, which is unwrapped and cast to
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
            serviceBound = true;
            // Nothing is synchronised until a playlist exists. setupList performs the auto-play
            // later in that case.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same playlist, this activity adopts the
                    // service's instance, so the current index and play state match what is
                    // playing. A different non-empty service playlist is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so it receives this playlist without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the intent takes priority and also cancels the default
                // auto-play. For example, autoPlayTrack 3 plays index 3 and clears both flags.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, keeps the cache service reference and points it at the cache file names below.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
            cacheBound = true;
            // A fixed shared cache file name is set first, then the call is given this activity's
            // own cache file name.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio269621_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            // Dropping the load task reference on disconnect means nothing holds onto a task that
            // expected the cache service.
            playlistLoadTask = null;
        }
    };

    /**
     * Flips the current-time view each time it runs. titleVisible starts false, so the first run
     * hides the view and the second run shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Posts itself again every 1000 ms only while the service reports playing, so the updates stop
     * on their own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int i = audioService.getCurrentPosition();
                // A position of -1 means the player has none, so the label falls back to 0:00.
                if (i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                } else {
                    seekBar.setProgress(i);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" share line for an item. The title gets artist, album and year in
     * parentheses when any of them are present, remote items get their URI appended, and an
     * untitled item uses its URI instead.
     */
    private String describeTrack(AudioItem audioitem) {
        String s = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title Intro, artist A, no album, year 2010 gives "Intro (A, 2010)".
                // With only an album X it gives "Intro (X)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get a space and then their URI, so the shared text carries a
                // playable link.
                if (audioitem.isRemote()) {
                    s = (title.length() > 0 ? title + " " : title) + audioitem.uri;
                } else {
                    s = title;
                }
            } else {
                // Without a title, the URI stands in. A null item or an empty URI leaves an empty
                // string inside the template.
                String filename = audioitem.uri;
                if (filename != null && filename.length() > 0) {
                    s = audioitem.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Stores the request, then makes sure storage-write permission is granted before setting the
     * sound. When permission is missing, the menu group is the request code, and
     * onRequestPermissionsResult continues the flow later.
     */
    private void checkStoragePermissionAndSet(int i, int j) {
        pendingMediaType = i;
        pendingItemIndex = j;
        // A value of 0 is PackageManager.PERMISSION_GRANTED. Any other value starts the request
        // path.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When the platform asks for a rationale, a confirm dialog explains it first. Only
                // the OK button goes on to the actual request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int k) {
                        switch (k) {
                            // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE.
                            // Negative or any other button drops the pending request.
                            case -1:
                                ActivityCompat.requestPermissions(Audio269621.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingMediaType);
                                return;
                            case -2:
                            default:
                                pendingMediaType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingMediaType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, i);
            return;
        }
        // Permission is already held, so the menu group is mapped to a sound type straight away.
        // Group 3 becomes ALARM_SOUND (4), not 3.
        switch (i) {
            case 1:
                setAsSound(j, RINGTONE_SOUND);
                break;
            case 2:
                setAsSound(j, NOTIFICATION_SOUND);
                break;
            case 3:
                setAsSound(j, ALARM_SOUND);
                break;
            default:
                break;
        }
        pendingMediaType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than the given
     * number of milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long l) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.action.LOAD", null, this, Audio269621_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269621_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Callback target for the info tasks. It clears the lookup state right away, then builds the
     * dialog text on the main thread through the handler.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the result dialog opens, so the two
                    // never show at once.
                    removeDialog(X_DIALOG_TRACK_INFO_IN_PROGRESS);
                    String s;
                    // A missing result or the empty result leaves only the item's own title and no
                    // stream statistics.
                    if (result != null && result != DownloadResult.empty()) {
                        String s1 = System.getProperty("line.separator");
                        // When the lookup found a song title, it follows the item title after a
                        // blank line.
                        if (result.getSongTitle().length() > 0) {
                            trackTitle = item.title + s1 + s1 + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // One line each for online or offline status, current and unique
                        // listeners, peak, max and bitrate, separated by the platform line
                        // separator.
                        s = (new StringBuilder()).append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s1).append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)
                        )).append(s1).append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners)
                        )).append(s1).append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners)
                        )).append(s1).append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate)
                        )).toString();
                    } else {
                        trackTitle = item.title;
                        s = "";
                    }
                    trackShoutcast = s;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A fresh result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(X_DIALOG_TRACK_INFO);
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, and stores it under
     * REPEAT_MODE, where loadRepeatModePref reads it back. A non-empty message is shown in the
     * shared toast; options-menu calls pass null and show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }

        SharedPreferences sharedpreferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                // The enum name is stored, so renaming a RepeatMode constant would make later
                // valueOf reads throw.
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            if (s != null && s.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(s);
                    toast.show();
                }
            }
        }
    }

    /**
     * The same click listener is used for OK and Cancel, so callers tell them apart by the button
     * argument.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * True only for a non-null URI that differs from lastErrorHtml. onPrepareDialog uses it to
     * decide between a network lookup and an immediate empty result.
     */
    private boolean hasNewErrorHtml(String s) {
        boolean flag = true;
        if (s == null || s.equals(lastErrorHtml)) {
            flag = false;
        }

        return flag;
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoViews() {
        removeDialog(X_DIALOG_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * False without a cache service or with a null or empty name. Otherwise it checks whether the
     * service's local path for that name exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Stores the request and asks the user to allow system-settings changes. OK opens the platform
     * screen for this package with request code 50, and onActivityResult resumes from there.
     */
    private void requestWriteSettingsAndSet(int i, int j) {
        pendingMediaType = i;
        pendingItemIndex = j;
        DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int k) {
                switch (k) {
                    default:
                        pendingMediaType = -1;
                        pendingItemIndex = -1;
                        return;
                    case -1:
                        // The package: data URI makes the settings screen open on this app's own
                        // entry.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(intent, 50);
                        return;
                    // Cancel, any other button, and dismissing the dialog all drop the pending
                    // request.
                    case -2:
                        pendingMediaType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onclicklistener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingMediaType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the current track when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new playlist nothing happens. If the service holds no playlist,
        // the new one is handed over with no index repair.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist differs from this activity's, the new list is only
                // handed over if it is the same playlist. Otherwise the service keeps playing its
                // own list.
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service playlist's index is kept only if it points at the item the
                    // service is playing. Otherwise that item is looked up in the new list, first
                    // as an item, then by URI. For example, index -1 with a playing item at new
                    // position 4 gives 4.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index not found in the new list (-1) leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the play state, so the adopted playlist shows the same playing or paused
                // status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Stores the text for saving, and looks up the title view lazily. The view reference is
     * cleared in playTrack and onStop, which forces a fresh lookup.
     */
    private void setStatusText(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Selects index i locally, then, only if the adapter has that row and the service is
     * connected, hands over the playlist and sends a play intent for that index.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(i) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // The play action comes from the service, and the intent targets the service's own
            // class, so the same code works for any AudioService subclass.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, i);
            startService(intent);
            trackTitleView = null;
            // The same play intent is used to bind when no connection exists yet. bindRequested
            // stops onStart from binding again.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Takes an item index i and a sound type j (1, 2 or 4). The checks run in order: storage
     * mounted, playlist present, valid item, not a live stream, and ringtone only on a device with
     * telephony. Each failure shows a toast. Otherwise SetRingtoneService receives the item,
     * folder and type.
     */
    private void setAsSound(int i, int j) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioitem = null;
                if (playlist.isValidIndex(i)) {
                    audioitem = playlist.getItem(i);
                }
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(j)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type (1) needs telephony; notification and alarm
                        // sounds go ahead on a device without it.
                        if (!hasTelephony() && j == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioitem);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", j);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(j)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a sound type to its display string. Any other value throws, for example 3, which is why
     * callers map menu group 3 to ALARM_SOUND first.
     */
    private String getSoundTypeName(int i) {
        int k;
        switch (i) {
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(i)));
            case RINGTONE_SOUND:
                k = R.string.ringtone;
                break;
            case NOTIFICATION_SOUND:
                k = R.string.notification_sound;
                break;
            case ALARM_SOUND:
                k = R.string.alarm_sound;
                break;
        }

        return getString(k);
    }

    /**
     * Always returns soundboard_event.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty playlist header (id, source, modes, owning class) to the manager, then
     * asks it to expand the resource arrays into it and save the result. The answer comes back as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio269621_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.id = "Audio269621/playlist_51";
        playlistexpander.source = Playlist.PlaylistSource.MANUAL;
        playlistexpander.shuffleMode = resolveShuffleMode();
        playlistexpander.repeatMode = resolveRepeatMode();
        playlistexpander.className = getClass().getName();
        // The header must be set before the EXPAND intent is sent, because the manager builds onto
        // the current playlist it holds.
        Audio269621_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269621_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269621_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269621_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269621_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269621_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Attaches the playlist to the list, creating the adapter only the first time, and restores
     * the saved scroll. It then performs any pending auto-play once a service is connected.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269621));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null) {
                playlistadapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean equalsUpdated = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a paused track from this same list is never replaced. && binds
                // tighter than ||.
                if (audioService.isStopped() || audioService.isPaused() && !equalsUpdated) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track or a pending default play, nothing more is done.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean equalsUpdated = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !equalsUpdated) {
                    playTrack(0);
                }
            }
            // Cleared only when a service was available. Otherwise the connection callback handles
            // the pending play later.
            pendingAutoPlay = false;
        }
    }

    /**
     * The stored preference wins. The other fallbacks apply only if the preferences object is
     * unavailable, because loadRepeatModePref defaults to OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatmode = loadRepeatModePref();
        if (repeatmode == null) {
            if (playlist != null) {
                repeatmode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatmode = audioService.getRepeatMode();
            } else {
                repeatmode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatmode;
    }

    /**
     * Gives the shuffle mode that is stamped on every playlist this activity builds or adopts.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shufflemode == null) {
            if (playlist != null) {
                shufflemode = playlist.shuffleMode;
            } else if (audioService != null) {
                shufflemode = audioService.getShuffleMode();
            } else {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shufflemode;
    }

    /**
     * Reads the name stored by setRepeatMode, defaulting to OFF when nothing was stored. A stored
     * name that no longer matches a constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if (sharedpreferences != null) {
            String s = sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatmode = Playlist.RepeatMode.valueOf(s);
        }

        return repeatmode;
    }

    /**
     * Scrolls to the stored first-visible index, or to 0 when none is stored. getPreferences uses
     * a file private to this activity class.
     */
    private void restoreListScroll() {
        SharedPreferences sharedpreferences = getPreferences(0);

        if (sharedpreferences != null) {
            int pos = sharedpreferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row. When no row is fully visible, for example in an empty
     * list, the result -1 is stored as 0.
     */
    private void saveListScroll() {
        int pos;

        if (layoutManager != null) {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            pos = pos == -1 ? 0 : pos;
            SharedPreferences sharedpreferences = getPreferences(0);

            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, pos);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped. Transport buttons and the service receiver use this to decide whether
     * service events concern this list.
     */
    private boolean isPlaylistPlaying() {
        boolean flag = false;
        if (!(audioService == null || playlist == null)) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Before API 23 writing system settings needed no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean flag;
        if (Build.VERSION.SDK_INT >= 23) {
            flag = Settings.System.canWrite(this);
        } else {
            flag = true;
        }

        return flag;
    }

    /**
     * Phone type 0 (PHONE_TYPE_NONE) means no telephony. A missing manager is treated as having
     * telephony.
     */
    private boolean hasTelephony() {
        boolean flag = true;
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        if (telephonymanager != null) {
            if (telephonymanager.getPhoneType() == 0) {
                flag = false;
            }
        }

        return flag;
    }

    /**
     * mounted is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        boolean flag = false;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            flag = true;
        }

        return flag;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it only records the
     * request, and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        boolean flag = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        }

        actionProgressPending = flag;
    }

    /**
     * Also clears the pending flag, so a menu created later does not start a spinner that is no
     * longer wanted.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        actionProgressPending = false;
    }

    /**
     * Publishes the current playlist to the manager before sending SAVE, because the manager saves
     * the playlist it holds. Reversing the order would save whatever was there before.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.action.SAVE", null, this, Audio269621_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269621_playlist.json");
        Audio269621_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int i) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269621");
    }

    /**
     * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share), and
     * its item id encodes the playlist index. onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony, which matches the check
            // in setAsSound.
            if (showRingtoneMenu && hasTelephony()) {
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269621_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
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
     * Request code 50 comes back from the write-settings screen. If the grant was given, the
     * stored request moves on to the storage-permission step; if not, it is dropped.
     */
    @Override
    public void onActivityResult(int i, int j, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingMediaType != -1 && pendingItemIndex != -1) {
                    checkStoragePermissionAndSet(pendingMediaType, pendingItemIndex);
                }
            } else {
                pendingMediaType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(i, j, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons by view id. Play, pause and stop go to the service;
     * previous and next go either to the service or to the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over again first, so the service plays from this list
                    // even if it was holding another.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int j;
                    if (playlist != null) {
                        j = playlist.getCurrentIndex();
                    } else {
                        j = 0;
                    }
                    intent.putExtra(EXTRA_TRACK_INDEX, j);
                    // The player type extra is 1, the same value assigned to
                    // audioService.playerType elsewhere in this activity.
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269621");
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (i == R.id.prev) {
                // When the service holds this playlist it moves tracks itself. Otherwise only the
                // local selection moves, and the rows are redrawn to show it.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (i == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shufflemode = resolveShuffleMode();
                if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shufflemode1 = Playlist.ShuffleMode.SHUFFLE;
                    String s = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shufflemode2 = Playlist.ShuffleMode.SEQUENTIAL;
                    String s1 = getString(R.string.audio_shuffle_is_off);
                }
            } else if (i == R.id.indicator_repeat) {
                // Each tap advances the cycle OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                // again, and shows a toast for the new mode.
                Playlist.RepeatMode repeatmode = resolveRepeatMode();
                switch (repeatmode) {
                    case OFF:
                        Playlist.RepeatMode repeatmode1 = Playlist.RepeatMode.ONE_TRACK;
                        String s2 = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatmode1, s2);
                        break;
                    case ONE_TRACK:
                        Playlist.RepeatMode repeatmode2 = Playlist.RepeatMode.ALL_TRACKS;
                        String s3 = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatmode2, s3);
                        break;
                    case ALL_TRACKS:
                        Playlist.RepeatMode repeatmode3 = Playlist.RepeatMode.OFF;
                        String s4 = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatmode3, s4);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes context-menu picks: the item id is the playlist index and the group id is the
     * action. Unhandled groups and an item id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int itemId = menuitem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();
        // Group 6 stores the item and opens the progress dialog. onPrepareDialog then starts the
        // actual lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioitem5 = playlist.getItem(itemId);
                if (audioitem5 != null) {
                    trackInfoItem = audioitem5;
                    showDialog(X_DIALOG_TRACK_INFO_IN_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 go through the write-settings step first when it is not yet granted,
            // then through the storage-permission step.
            case 1:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            case 4:
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(itemId);
                        if (audioitem != null) {
                            // Shares describeTrack's line as plain text, with the theme name as a
                            // fallback when the line is empty.
                            String s2 = describeTrack(audioitem);
                            if (s2.length() == 0) {
                                s2 = getString(R.string.listening_to, ThemeHelper.getThemeName(this, sourceIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s2);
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
            // Group 11 downloads a cacheable, non-live item and passes a pending play intent to be
            // used for autoplay. That intent also carries a pending playlist-load intent, so the
            // playlist can be reloaded.
            case 11:
                if (playlist != null) {
                    AudioItem audioitem1 = playlist.getItem(itemId);
                    if (audioitem1 != null && audioitem1.isCacheable() && !audioitem1.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. The
                        // platform treats intents that differ only in extras as the same
                        // PendingIntent, so a shared code would reuse an earlier one.
                        int j = IdGenerator.nextId();
                        Playlist playlist1 = playlist;
                        String s3 = audioitem1.title;
                        Intent intent2 = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                        intent2.putExtra(EXTRA_TRACK_INDEX, itemId);
                        intent2.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if (playlist1 != null) {
                            intent2.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist1.id);
                        }
                        intent2.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269621_PlaylistManager.getActionPrefix());
                        if (s3 != null && !s3.isEmpty()) {
                            intent2.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", s3);
                        }
                        Intent intent3 = Audio269621_PlaylistManager.createLoadIntent(this, "Audio269621_playlist.json");
                        intent2.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), intent3, 0));
                        PendingIntent pendingintent = PendingIntent.getService(this, j, intent2, 0);
                        if (pendingintent != null) {
                            // A connected cache service is called directly. Otherwise the same
                            // request goes as a DOWNLOAD intent to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.startDownload(audioitem1.uri, false, true, pendingintent);
                            } else {
                                Intent intent1 = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioitem1.uri);
                                intent1.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                intent1.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(intent1);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio269621");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing, with the same cacheable and not-live checks as
            // group 11.
            case 12:
                if (playlist != null) {
                    AudioItem audioitem2 = playlist.getItem(itemId);
                    if (audioitem2 != null && audioitem2.isCacheable() && !audioitem2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioitem2.uri);
                        } else {
                            Intent intent4 = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioitem2.uri);
                            intent4.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(intent4);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioitem3 = playlist.getItem(itemId);
                    if (audioitem3 != null) {
                        cacheService.cancelDownload(audioitem3.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269621");
                break;
            // Pause and stop apply only when the service holds this playlist and the chosen row is
            // its current track, so they never act on another list.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind: the current track seeks to 0 and resets its cache progress. Any other track
            // only has its cache progress reset, which needs the cache service. The rows are
            // redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean flag1 = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(itemId), 0);
                        }
                        flag1 = true;
                    } else if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getUri(itemId), 0);
                        flag1 = true;
                    }
                    if (flag1) {
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the item's cached copy, either through the connected service or with a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioitem4 = playlist.getItem(itemId);
                    if (audioitem4 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioitem4.uri);
                        } else {
                            Intent intent7 = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent7.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioitem4.uri);
                            startService(intent7);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Sets up the list and restores the track-info and menu state from the bundle. It then either
     * starts a playlist load through the manager or builds the playlist directly from the resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio269621_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme value is read only the first time. -1 means not yet set.
        if (sourceIndex == -1) {
            sourceIndex = ThemeHelper.getThemeColor(this);
        }

        boolean trackInfoPending = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(KEY_TRACK_INFO_DISPLAYED);
            lastErrorHtml = bundle.getString(LAST_STREAM_ERROR);
            trackInfoItem = (AudioItem) bundle.getParcelable(KEY_TRACK_INFO_ITEM);
            // A saved lookup item means a lookup was running when the activity was destroyed.
            trackInfoPending = trackInfoItem != null;
            trackTitle = bundle.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = bundle.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = bundle.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = bundle.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = bundle.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = bundle.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(KEY_STATUS);
            if (statusText != null) {
                setStatusText(statusText);
            }

            actionProgressPending = bundle.getBoolean(KEY_START_PROGRESS_PENDING);
            needRefreshAction = bundle.getBoolean(KEY_REFRESH_PENDING);
            playlistExpandable = bundle.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is wanted only on a fresh launch (no bundle) that was not opened from a
        // notification.
        pendingAutoPlay = bundle == null && !fromNotification;
        // When the manager is idle, this activity decides how to get the playlist. When it is
        // busy, this activity waits for its broadcast instead.
        if (!Audio269621_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269621_track_types, R.array.Audio269621_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long l;
                if (!showingTrackInfo && !trackInfoPending) {
                    // 86400000 ms is 24 hours, the maximum age of a saved playlist. While track
                    // info is shown or pending, 0 is passed instead.
                    l = 86400000L;
                } else {
                    l = 0L;
                }
                loadPlaylist(l);
            } else {
                // Arrays that need no expansion become a playlist right away, and the list is
                // filled synchronously.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.id = "Audio269621/playlist_51";
                playlistexpander = playlistexpander.addTracks(this, R.array.Audio269621_track_files, R.array.Audio269621_track_titles, R.array.Audio269621_track_descriptions, R.array.Audio269621_track_types);
                playlistexpander.source = Playlist.PlaylistSource.MANUAL;
                playlistexpander.shuffleMode = resolveShuffleMode();
                playlistexpander.repeatMode = resolveRepeatMode();
                playlistexpander.className = getClass().getName();
                playlist = playlistexpander.build();
                setupList();
            }
        } else {
            // During a manager run, expandability is recomputed only on a fresh start. A restore
            // keeps the saved value.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio269621_track_types, R.array.Audio269621_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio269621_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Builds the info dialog around an inflated view kept in trackInfoView, which onPrepareDialog
     * and onSaveInstanceState use. It also builds the indeterminate progress dialog for a running
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
            default:
                dialog = super.onCreateDialog(i);
                break;

            case X_DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialoginterface, int j) {
                                // Both OK and cancel clear the flag, so a later save does not
                                // restore a dialog the user closed.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialoginterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case X_DIALOG_TRACK_INFO_IN_PROGRESS:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling the progress dialog stops the running task and removes the
                        // dialog, so the next lookup builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(X_DIALOG_TRACK_INFO_IN_PROGRESS);
                        }
                    }
                });
                dialog = progressdialog;
                break;
        }

        return dialog;
    }

    /**
     * Removes the share item unless the share action is enabled, and keeps the refresh item only
     * when needRefreshAction is true. A spinner requested earlier is started now that the refresh
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (actionProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Playback is stopped when the activity really finishes, but not during a configuration
     * change. Any running info lookup is cancelled.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar actions: refresh re-expands after saving the scroll, share builds a
     * "listening to" text, and the repeat entries apply a mode only while a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269621");
                return true;
            case R.id.share:
                String sharedText = "";
                // For an active service the now-playing text is used, unless it equals the
                // no-track string, and a remote item's URI is appended after a space. Otherwise
                // the local current item is described.
                if (audioService != null && audioService.isActive()) {
                    String trackDesc = audioService.getNowPlayingText();
                    if (trackDesc != null && trackDesc.length() > 0 && !trackDesc.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, trackDesc);
                    }

                    AudioItem aitem = audioService.getCurrentItem();
                    if (aitem != null && aitem.isRemote()) {
                        if (sharedText.length() > 0) {
                            sharedText = sharedText + " ";
                        }

                        sharedText += aitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = describeTrack(playlist.getCurrentItem());
                }

                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, ThemeHelper.getThemeName(this, sourceIndex));
                }

                Intent sharingIntent = new Intent("android.intent.action.SEND");
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(sharingIntent);
                return true;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                return super.onOptionsItemSelected(menuitem);
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                return super.onOptionsItemSelected(menuitem);
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                return super.onOptionsItemSelected(menuitem);
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffON = Playlist.ShuffleMode.SHUFFLE;
                return super.onOptionsItemSelected(menuitem);
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffOFF = Playlist.ShuffleMode.SEQUENTIAL;
                return super.onOptionsItemSelected(menuitem);
            default:
                return super.onOptionsItemSelected(menuitem);
        }
    }

    /**
     * Stops playback when the rotation matches the one from onCreate, so leaving the screen stops
     * audio while a rotation does not.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                // Only stop when the pause is not caused by a rotation.
                if (initialRotation == currentRotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveListScroll();
        // Reset here because onRetainCustomNonConfigurationInstance runs after onPause and sets
        // the flag again only for a configuration change.
        configChanging = false;
    }

    /**
     * For the info dialog, fills each section from the track fields, hiding the heading, divider
     * and text of every empty section. For the progress dialog, starts the lookup that fits the
     * item's type.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == X_DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    // An empty or null title falls back to the no-title string, so the title line
                    // is never blank.
                    textview.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }
                View view_a = trackInfoView.findViewById(R.id.artist_heading);
                View view_b = trackInfoView.findViewById(R.id.artist_line);
                TextView textview_a = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (view_a != null) {
                        view_a.setVisibility(View.VISIBLE);
                    }

                    if (view_b != null) {
                        view_b.setVisibility(View.VISIBLE);
                    }

                    if (textview_a != null) {
                        textview_a.setText(trackArtist);
                        textview_a.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view_a != null) {
                        view_a.setVisibility(View.GONE);
                    }

                    if (view_b != null) {
                        view_b.setVisibility(View.GONE);
                    }

                    if (textview_a != null) {
                        textview_a.setVisibility(View.GONE);
                    }
                }

                view_a = trackInfoView.findViewById(R.id.album_heading);
                view_b = trackInfoView.findViewById(R.id.album_line);
                textview_a = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (view_a != null) {
                        view_a.setVisibility(View.VISIBLE);
                    }

                    if (view_b != null) {
                        view_b.setVisibility(View.VISIBLE);
                    }

                    if (textview_a != null) {
                        textview_a.setText(trackAlbum);
                        textview_a.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view_a != null) {
                        view_a.setVisibility(View.GONE);
                    }

                    if (view_b != null) {
                        view_b.setVisibility(View.GONE);
                    }

                    if (textview_a != null) {
                        textview_a.setVisibility(View.GONE);
                    }
                }

                view_a = trackInfoView.findViewById(R.id.year_heading);
                view_b = trackInfoView.findViewById(R.id.year_line);
                textview_a = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (view_a != null) {
                        view_a.setVisibility(View.VISIBLE);
                    }

                    if (view_b != null) {
                        view_b.setVisibility(View.VISIBLE);
                    }

                    if (textview_a != null) {
                        textview_a.setText(trackYear);
                        textview_a.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view_a != null) {
                        view_a.setVisibility(View.GONE);
                    }

                    if (view_b != null) {
                        view_b.setVisibility(View.GONE);
                    }

                    if (textview_a != null) {
                        textview_a.setVisibility(View.GONE);
                    }
                }

                view_a = trackInfoView.findViewById(R.id.shoutcast_heading);
                view_b = trackInfoView.findViewById(R.id.shoutcast_line);
                textview_a = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (view_a != null) {
                        view_a.setVisibility(View.VISIBLE);
                    }

                    if (view_b != null) {
                        view_b.setVisibility(View.VISIBLE);
                    }

                    if (textview_a != null) {
                        textview_a.setText(trackShoutcast);
                        textview_a.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view_a != null) {
                        view_a.setVisibility(View.GONE);
                    }

                    if (view_b != null) {
                        view_b.setVisibility(View.GONE);
                    }

                    if (textview_a != null) {
                        textview_a.setVisibility(View.GONE);
                    }
                }

                view_a = trackInfoView.findViewById(R.id.description_heading);
                view_b = trackInfoView.findViewById(R.id.description_line);
                textview_a = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() <= 0) {
                    if (view_a != null) {
                        view_a.setVisibility(View.GONE);
                    }

                    if (view_b != null) {
                        view_b.setVisibility(View.GONE);
                    }

                    if (textview_a != null) {
                        textview_a.setVisibility(View.GONE);
                    }
                } else {
                    if (view_a != null) {
                        view_a.setVisibility(View.VISIBLE);
                    }

                    if (view_b != null) {
                        view_b.setVisibility(View.VISIBLE);
                    }

                    if (textview_a != null) {
                        textview_a.setText(trackDescription);
                        textview_a.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is restored in a posted runnable, so it runs after the
                            // dialog has been laid out and the content height is known.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (i == X_DIALOG_TRACK_INFO_IN_PROGRESS) {
            final AudioItem aitem = trackInfoItem;
            if (aitem != null) {
                // For live streams, a network lookup runs only when hasNewErrorHtml is true.
                // Otherwise the result dialog opens at once with no statistics.
                if (aitem.type.isLiveStream()) {
                    if (hasNewErrorHtml(aitem.uri)) {
                        trackInfoItem = aitem;
                        Downloader.DownloadListener callback = new Audio269621TrackDownloadListener(this, aitem);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {
                            aitem.uri
                        });
                        return;
                    }
                    showTrackInfo(aitem, DownloadResult.empty());
                    return;
                }
                trackInfoItem = aitem;
                TrackInfoCallback callback1 = new Audio269621TrackInfoLoadedCallback(this, aitem);
                // Asset items are read from the packaged assets through a file descriptor. Every
                // other item goes to the remote lookup task.
                if (aitem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback1);
                    trackInfoTask = assetTask;
                    try {
                        String s3 = aitem.uri;
                        String folder = playlist.folder;
                        // A folder sounds with URI a.mp3 gives the path sounds/a.mp3. A null or
                        // empty folder uses the URI alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + s3 : s3;
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(X_DIALOG_TRACK_INFO_IN_PROGRESS);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(callback1);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[] {
                    aitem.uri
                });
                return;
            }
            // With no item to look up, for example after a restore without a saved item, the
            // progress dialog is removed instead of staying open.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(X_DIALOG_TRACK_INFO_IN_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the resolved mode. Any mode other than
     * ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuitem = menu.findItem(R.id.repeat_mode);
        if (menuitem != null) {
            SubMenu submenu = menuitem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatmode = resolveRepeatMode();
                int i = R.id.repeat_mode_off;
                switch (repeatmode) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuitem = submenu.findItem(i);
                if (menuitem != null) {
                    menuitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes match the menu groups used in checkStoragePermissionAndSet (1 to 3) and map to
     * sound types 1, 2 and 4. A grant result of 0 means granted. The pending request is cleared
     * for every code, including unrelated ones.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] as, int[] ai) {
        switch (i) {
            case STORAGE_PERMISSIONS_REQUEST:
                if (ai.length > 0 && ai[0] == 0) {
                    setAsSound(pendingItemIndex, RINGTONE_SOUND);
                }
                break;

            case STORAGE_PERMISSIONS_REQUEST + 1:
                if (ai.length > 0 && ai[0] == 0) {
                    setAsSound(pendingItemIndex, NOTIFICATION_SOUND);
                }
                break;

            case 3:
                if (ai.length > 0 && ai[0] == 0) {
                    setAsSound(pendingItemIndex, ALARM_SOUND);
                }
                break;

            default:
                super.onRequestPermissionsResult(i, as, ai);
                break;
        }
        pendingMediaType = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable playlist, the manager's last status decides the next step: EXPANDED runs a
     * new expansion, SAVED reloads a copy up to one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playliststatus = Audio269621_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks the coming destroy as a configuration change, which onDestroy and onUserLeaveHint
     * check before stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Besides the track fields, it stores the info dialog's live scroll offset, so the reopened
     * dialog starts where the user left it.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable(KEY_TRACK_INFO_ITEM, trackInfoItem);
        }

        bundle.putString(LAST_STREAM_ERROR, lastErrorHtml);
        bundle.putBoolean(KEY_TRACK_INFO_DISPLAYED, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        bundle.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        bundle.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        bundle.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        bundle.putString(KEY_TRACK_INFO_YEAR, trackYear);
        bundle.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        bundle.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);
        bundle.putBoolean(KEY_START_PROGRESS_PENDING, actionProgressPending);
        bundle.putBoolean(KEY_REFRESH_PENDING, needRefreshAction);
        bundle.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        bundle.putString(KEY_STATUS, statusText);
    }

    /**
     * Binds to SoundboardService unless already bound or binding, and registers the three local
     * receivers. onStop unregisters them and nulls the fields, so each start registers them again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // SoundboardService is bound, and the connection casts the service it returns to
            // AudioService.
            Intent soundboardintent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            soundboardintent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(soundboardintent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter(SET_RINGTONE_STATUS);
            intentfilter1.addAction(ONLY_ONCE);
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter2);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * releases the binding, the receivers and the cached views, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio269621_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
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
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        // -1 means no swatch color, so the current toolbar color is kept.
        if (i != -1) {
            toolbarColor = i;
        }
    }

    /**
     * Runs when the user leaves on their own, for example with the Home key, and stops playback
     * unless a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (SET_RINGTONE_STATUS.equals(action)) {

            } else {
                if (ONLY_ONCE.equals(action)) {

                }
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the local one, a
     * failed load falls back to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old local one. The service gets the new list only if it held none or held
                // that same playlist.
                boolean flag_play = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist save = Audio269621_PlaylistManager.getCurrentPlaylist();
                if (save != null) {
                    playlist = save;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    // The loaded list is saved again. The expanded branch below does not need
                    // this, because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (flag_play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                return;
            }
            if ("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playAllowed = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist save = Audio269621_PlaylistManager.getCurrentPlaylist();
                if (save != null) {
                    playlist = save;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    if (playAllowed) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dranenix.voicesofmlbb.Audio269621.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status extra names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this activity's playlist, so events from
     * another list never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(s)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(s)) {
                // The seek bar is looked up lazily and dropped in onStop. Its maximum is refreshed
                // from the service duration on each position update.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int i = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                return;
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(s)) {
                String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player's current
     * track in the background. It returns whether anything changed, and onPostExecute then redraws
     * the list. It reads the playlist and both services through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio269621 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean flag = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Whether caching is enabled and whether queued items should download
                // automatically, read once per run.
                boolean flag1 = CachePreferences.isCacheEnabled();
                boolean flag2 = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean flag4 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the current item is replaced by an
                    // empty item for the comparisons below.
                    AudioItem audioitem = flag4 ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int k = activity.playlist.size();
                    // The loop also checks for cancellation on each pass, so cancelling the task
                    // stops it between items.
                    for (int i = 0; i < k && !isCancelled(); i++) {
                        AudioItem audioitem1 = activity.playlist.getItem(i);
                        if (audioitem1 != null) {
                            String s = audioitem1.uri;
                            boolean flag6 = audioitem1.isSameAs(audioitem);
                            if (activity.cacheService.isInCache(s)) {
                                CacheItem cacheitem = activity.cacheService.getCacheItem(s);
                                if (cacheitem.downloaded) {
                                    // A record flagged as downloaded is unflagged when caching is
                                    // off or its file is missing.
                                    if (!(flag1 && activity.isCachedFilePresent(cacheitem.fileName))) {
                                        activity.cacheService.markDownloaded(s, false);
                                        flag = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (flag1 && activity.isCachedFilePresent(cacheitem.fileName)) {
                                        activity.cacheService.markDownloaded(s, true);
                                    } else {
                                        activity.cacheService.setCacheStatus(s, CacheItem.CacheState.NONE);
                                    }
                                    flag = true;
                                }
                                CacheItem.CacheState states = cacheitem.state;
                                if (flag2 && states == CacheItem.CacheState.QUEUED) {
                                    if (audioitem1.isCacheable() && !audioitem1.type.isLiveStream()) {
                                        activity.cacheService.download(audioitem1.uri);
                                    }
                                } else if ((states == CacheItem.CacheState.PLAYING || states == CacheItem.CacheState.STREAMING) && (!flag4 || !flag6)) {
                                    activity.cacheService.setCacheStatus(s, CacheItem.CacheState.STOPPED);
                                    flag = true;
                                }
                            }
                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the live player, even if it had no cache record before.
                            if (flag4 && flag6) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setCacheStatus(s, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setCacheStatus(s, CacheItem.CacheState.PLAYING);
                                    }
                                    flag = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setCacheStatus(s, CacheItem.CacheState.PAUSED);
                                    flag = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the downloaded flag and the state are
                    // repaired.
                    int k = activity.playlist.size();
                    for (int i = 0; i < k && !isCancelled(); i++) {
                        AudioItem audioitem1 = activity.playlist.getItem(i);
                        if (audioitem1 != null) {
                            String s = audioitem1.uri;
                            if (activity.cacheService.isInCache(s)) {
                                CacheItem cacheitem = activity.cacheService.getCacheItem(s);
                                if (cacheitem.downloaded) {
                                    if (flag1 && activity.isCachedFilePresent(cacheitem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.markDownloaded(s, false);
                                } else {
                                    if (cacheitem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (flag1 && activity.isCachedFilePresent(cacheitem.fileName)) {
                                        activity.cacheService.markDownloaded(s, true);
                                    } else {
                                        activity.cacheService.setCacheStatus(s, CacheItem.CacheState.NONE);
                                    }
                                }
                                flag = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audiocacheservice = activity.cacheService;
            }

            return flag;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The boolean from doInBackground. The rows are redrawn only for a run that was not
            // cancelled and that changed something.
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
