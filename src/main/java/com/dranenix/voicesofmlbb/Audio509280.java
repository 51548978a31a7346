/*
 * Shows a list of sound tracks built from resource arrays and lets the user play, pause, stop and
 * step through them, cycle the repeat mode, share what is playing, and set a track as ringtone,
 * notification or alarm sound. Playback runs in a bound player service, and downloads run through
 * a separate cache service. When the track arrays need expanding, the playlist is loaded, expanded
 * and saved by the playlist manager service, which reports back through local broadcasts handled
 * by PlaylistManagerReceiver. That receiver hands the new playlist to the player service and
 * rebuilds the list. onStart binds the player and registers the receivers, and onStop saves,
 * unbinds and unregisters them, so the fields holding services and receivers are only valid
 * between those two calls.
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

import com.dranenix.voicesofmlbb.Playlist.RepeatMode;
import com.dranenix.voicesofmlbb.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click handler for the transport buttons, and as the row click and row context
 * menu listener that PlaylistAdapter calls back into.
 */
public class Audio509280 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids used with showDialog and removeDialog; onCreateDialog builds each dialog
     * once and onPrepareDialog fills it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request. Storage permission requests use the menu group numbers 1 to 3 as
     * their codes instead.
     */
    private static final int REQUEST_SETTINGS = 50;

    private LocalBroadcastManager localBroadcastManager;
    private static boolean playerFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not read yet; onCreate fills it from ThemeHelper, and the share fallbacks pass it
     * to ThemeHelper.getThemeName.
     */
    int themeId = -1;
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Pending ringtone request: group 1 is ringtone, 2 notification and 3 alarm, with the playlist
     * index of the chosen row. Both are -1 when nothing is pending. They are stored before a
     * permission prompt, so the permission callbacks know what to apply, and reset after every
     * outcome.
     */
    private boolean cacheBound;
    private int pendingPermissionGroup = -1;
    private int pendingItemIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value only holds until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop, so a running sync never outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Kept and reused by setRepeatMode, so repeated repeat-mode messages update one toast rather
     * than creating a new one each time.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. onPrepareDialog reads them, and onSaveInstanceState and
     * onCreate carry them across recreation, so a reopened dialog shows the same text and scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the track-info dialog is open. Its OK button and cancel listener clear it, and
     * onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is in use. It is saved
     * as a parcelable, so a recreated activity can restart the lookup when the managed dialog is
     * shown again.
     */
    AudioItem gettingTrackItem;
    /**
     * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Stream URI compared by isNewHtml; a live stream whose URI equals it skips the network
     * lookup. Declared volatile so a write from another thread is visible here.
     */
    volatile String lastBadHtml;

    private int unsetValue = -536870913;
    private int unsetValueCopy = -536870913;

    /**
     * serviceBound becomes true only in onServiceConnected, and serviceBinding marks a bind
     * already requested. onStart checks both so it does not bind twice. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Decide which rows onCreateItemContextMenu adds, and whether onContextItemSelected acts on
     * them; the share action flag also decides whether the share item stays in the options menu.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = false;
    private boolean showShareAction = false;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Flipped on every blink tick, so the time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistHolder playlistObserver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the track arrays must be expanded by the playlist manager. It drives loading in
     * onCreate, reloading in onRestart, saving in onStop and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the player service are ready; consumed
     * by setupList or the player connection.
     */
    private boolean autoPlayPending;

    /**
     * Set by the retain hook, which the platform calls before onDestroy when the activity is
     * recreated for a configuration change. It stops onDestroy and onUserLeaveHint from stopping
     * playback in that case. onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * refreshMenuItem is null until the options menu exists. startProgressWhenReady remembers a
     * spinner request made before that. needRefreshAction decides whether the refresh item stays
     * in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private int toolbarColor;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; onPause compares against it to tell a rotation from the
     * user leaving. -1 until read.
     */
    private int rotationAtCreate = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once by whichever of the player connection or setupList first sees both the playlist and the
     * service ready.
     */
    private int autoPlayTrack = -1;

    /**
     * When the player binds, either adopts the service's own playlist (when it is the same list
     * and not empty) or hands the service this activity's playlist. It then starts any requested
     * auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The cast requires the bound service to return a ServiceBinder; any other binder type
            // throws ClassCastException here.
            Audio509280.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio509280.this.serviceBound = true;

            // Set up the player when it is ready
            if (playlist != null && audioService != null) {
                // Three outcomes: the service holds a non-empty copy of this list, so that
                // instance is adopted with its current index and state; it holds a different
                // non-empty list, so nothing is handed over; or it holds nothing or an empty list,
                // so this list is given to it.
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        // The adapter is switched to the adopted instance, so the rows reflect the
                        // service's current track rather than the activity's stale copy.
                        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // Auto play if requested
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // Play the first song if requested
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio509280.this.serviceBound = false;
        }
    };

    /**
     * Binds to the cache service and points it at the shared cache file, merging in this
     * activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio509280_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio509280.this.cacheBound = false;
            playlistObserver = null;
        }
    };

    /**
     * Each tick flips the current-time label: the first tick hides it, because blinkVisible starts
     * false, and the next shows it again. Nothing happens while the label has not been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    /**
     * Pulls the position from the service into the seek bar and time label. A position of -1 is
     * shown as "0:00". The runnable re-posts itself every 1000 ms on the seek bar while the
     * service reports playing, so the updates stop by themselves on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int time = audioService.getCurrentPosition();
                if (time != -1) {
                    seekBar.setProgress(time);
                    // Looked up on first use, because onStop does not clear this view and it may
                    // not exist before the layout is in place.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) Audio509280.this.findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(time));
                    }
                } else {
                    seekBar.setProgress(time);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) Audio509280.this.findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                // While the player is playing, update the progress bar again in a second
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" with only the parts present. For example, title
     * "Intro", artist "A" and album "B" give "Intro (A, B)", and a title with only an album gives
     * "Intro (B)". A remote item adds a space and its URI. Without a title only the URI is used.
     * The text is always wrapped in the listening_to string, so a null item yields that string
     * filled with an empty value.
     */
    private String buildNowPlayingText(AudioItem item) {
        String output = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                output = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    output += " (";
                    if (hasArtist) {
                        output += artist;
                        if (hasAlbum) {
                            output += ", " + album;
                        }
                        if (hasYear) {
                            output += ", " + year;
                        }
                    } else if (hasAlbum) {
                        output += album;
                        if (hasYear) {
                            output += ", " + year;
                        }
                    } else if (hasYear) {
                        output += year;
                    }
                    output += ")";
                }
                // Remote tracks have their address added after the description, so a shared
                // message points at the stream itself.
                if (item.isRemote()) {
                    if (output.length() > 0) {
                        output += " ";
                    }
                    output += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    output = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, output);
    }
///////////////////////////////////////Set Ringtone Method///////////////////////////////////////
    private void setRingtoneWithPermission(int group, int menuItemIndex) {
        pendingPermissionGroup = group;
        pendingItemIndex = menuItemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here when the user has denied the permission before
            // without blocking further prompts, so the reason is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int response) {
                                switch (response) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored group rather than the argument, so the
                                        // request code matches what onRequestPermissionsResult
                                        // will read from the pending fields.
                                        ActivityCompat.requestPermissions(
                                                Audio509280.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;
                                    // Refusing or dismissing clears the pending request, so a
                                    // later settings result cannot apply a stale row index.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // Group numbers are the same as the context menu groups built in
            // onCreateItemContextMenu: 1 ringtone, 2 notification, 3 alarm. Any other value
            // applies nothing but still clears the pending request.
            switch (group) {
                case 1:
                    setAsRingtone(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionGroup = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First step of the ringtone chain on devices that gate system settings: it explains, then
     * opens the system screen where the user allows this package to modify settings. The answer
     * arrives in onActivityResult under REQUEST_SETTINGS, which re-checks the grant and continues
     * with setRingtoneWithPermission using the stored group and index.
     */
    private void requestWriteSettingsPermission(int group, int menuItemIndex) {
        pendingPermissionGroup = group;
        pendingItemIndex = menuItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int response) {
                        switch (response) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The "package:" URI selects this app on the settings screen, so
                                // the string must match the app's package name.
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(intent, REQUEST_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingItemIndex = -1;
                    }
                });
    }
///////////////////////////////////////playlist Methods/////////////////////////////////////////////
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio509280.PlaylistManager.action.LOAD",
                null, Audio509280.this, Audio509280_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio509280_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Registers an empty playlist shell with the manager, carrying the id, modes and activity
     * class, then sends EXPAND with the resource ids of the four track arrays and a
     * save-afterwards flag. Completion arrives as PLAYLIST_EXPANDED or as ERROR with
     * ERROR_EXPANDING; both hide the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio509280.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio509280_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id string as the playlist built directly in onCreate, so lists from either path
        // carry one identity when compared with isSamePlaylist.
        expander.id = "Audio509280/playlist_79";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The shell must be set before the service starts, since the intent carries only resource
        // ids and a file name, not the playlist itself.
        Audio509280_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio509280_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio509280_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio509280_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio509280_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio509280_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Publishes the activity's playlist as the manager's current one, then asks the manager to
     * write it to the playlist file. Called from onStop and after each successful load.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio509280.PlaylistManager.action.SAVE", null,
                this, Audio509280_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio509280_playlist.json");
        Audio509280_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the player service, carrying over the current track if possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers pass the activity's own playlist, which they have just replaced, so the
        // matches check below compares the service's list against the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's list differs from the new one but is the same playlist, the
                // current track is carried over. The old index is kept only if it still points at
                // the item the service is playing; otherwise the item is searched by identity,
                // then by URI. For example, if the service is on its index 3 but playing item X,
                // and X sits at 5 in the new list, the new list's current index becomes 5. A list
                // that is a different playlist is left alone and the method returns.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int listIndex = oldPlaylist.getCurrentIndex();
                    if (listIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(listIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            listIndex = newPlaylist.indexOf(currentItem);
                            if (listIndex == -1) {
                                listIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            listIndex = -1;
                        }
                    }
                    // If no index was recovered, it stays -1 and the new list keeps whatever
                    // current index it already had.
                    if (newPlaylist.isValidIndex(listIndex)) {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }
                // The playback state is carried over whenever the service had a playlist, whether or
                // not the index was recovered.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Attaches or refreshes the adapter for the current playlist, restores the saved scroll, then
     * starts any pending auto-play once both the playlist and the service exist. Auto-play only
     * begins when the service is stopped, or paused on another playlist, so it never restarts a
     * track this playlist is already playing or has paused.
     */
    private void setupList() {
        if (recyclerView == null) {
            // No list to set up
            return;
        }

        // Set up the list with a new adapter
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter with this activity as row click and context menu
        // listener; later calls only swap the playlist, so the adapter and its view state are
        // kept.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio509280);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        // Restore the earlier scroll position (if any)
        restoreScrollPosition();

        // Start the current track playing (if continuing)
        if (playlist == null || audioService == null) {
            // Wait until the playlist and the service are ready
            return;
        }


        // autoPlayTrack is consumed here even when playback was not started, so a later call does
        // not replay it. autoPlayPending is cleared only when one of the two requests was handled.
        if (autoPlayTrack >= 0) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSame)) {
                playTrack(0);
            }
        } else {
            return;
        }

        autoPlayPending = false;
    }

///////////////////////////////////////ShuffleMode Methods//////////////////////////////////////////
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
     * Yields SEQUENTIAL, since the local starts with that value; the playlist and service modes
     * are consulted only when it is null.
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
///////////////////////////////////////Repeat Mode Methods//////////////////////////////////////////
    private RepeatMode loadRepeatMode() {
        // This reads from the shared "com.dranenix.voicesofmlbb.SoundBoardActivity" file, not
        // this activity's own preferences. setRepeatMode writes the same file and key.
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.dranenix.voicesofmlbb.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key reads as OFF. valueOf throws IllegalArgumentException if the stored
            // text is not the name of a RepeatMode constant.
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, then persists it under the same file and
     * key that loadRepeatMode reads, so getRepeatMode returns it from then on. commit writes
     * synchronously. A toast appears only for a non-empty message, so the options-menu choices,
     * which pass null, stay silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String notifyMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.dranenix.voicesofmlbb.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (notifyMessage != null && notifyMessage.length() > 0) {
            if (notifyMessage != null && notifyMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(notifyMessage);
                    toast.show();
                }
            }
        }
    }

///////////////////////////////////////Playlist Save position Methods///////////////////////////////
    private void restoreScrollPosition() {
        // Reads from this activity's own preferences file, unlike the repeat mode. A missing key
        // scrolls to row 0.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row. When none is fully visible the layout manager
            // returns -1, which is stored as 0 so the restore never receives a negative position.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefsEditor = settings.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    prefsEditor.commit();
                }
            }
        }
    }

///////////////////////////////////////playtrack Start position Methods/////////////////////////////
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
            item = (AudioItem) audioAdapter.getItem(index);
        }
        if(item != null && audioService != null){
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
        audioService.setAutoPlay(false);

        // Create the play intent
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
        startService(intent);

        // If the service is not bound, bind to it
        titleView = null;
        // audioService keeps its reference after onStop unbinds, so this path can be reached while
        // unbound; binding with the play intent reconnects the activity.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        }
    }

///////////////////////////////////////Ringtone Methods/////////////////////////////////////////////
    private void setAsRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio509280.this, SetRingtoneService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Maps one of the three RingtoneManager types to its display string and throws
     * IllegalArgumentException for any other value; the callers only pass those three.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
///////////////////////////////////////Refresh Action Methods///////////////////////////////////////
    private void showRefreshAction() {
        boolean animate = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            animate = true;
        }
        startProgressWhenReady = animate;
    }

    /**
     * Also clears the deferred request, so a menu built later does not start a spinner for work
     * that has already ended.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
///////////////////////////////////////Analytics Methods////////////////////////////////////////////
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio509280_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    private static String getAnalyticsEvent() {
        // Returns "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

///////////////////////////////////////Track info Methods///////////////////////////////////////////
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoLoader = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // DownloadResult.empty() is compared by reference and means "no metadata". Only
                    // a real result adds the stream title and the listener block.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: title "Intro" with stream title "Song" becomes "Intro", two
                            // line breaks, then "Song".
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The block then lists current and
                        // unique listeners, the peak, the maximum and the bitrate, one per line.
                        shoutcast = (result.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Opening at the top; onPrepareDialog applies this offset to the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
///////////////////////////////////////Show Dialog Methods//////////////////////////////////////////
    private void showConfirmDialog(String body, DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog confirmDialog = new AlertDialog.Builder(this)
                .setMessage(body)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create();
        confirmDialog.show();
    }

///////////////////////////////////////Other Methods////////////////////////////////////////////////
    private boolean isNewHtml(String html) {
        // True for any non-null value that differs from lastBadHtml; while lastBadHtml is null,
        // every non-null URI counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    private void setTrackTitle(String text) {
        // Stored before display so onSaveInstanceState can carry it; onCreate restores it through
        // this method.
        Audio509280.this.statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Gate used by the prev and next buttons and by AudioServiceReceiver: true only when the
     * service's playlist is the same playlist as the one shown.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before Android M there is no per-app write-settings grant, so writing is treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        // Returns true when the manager is unavailable, so telephony is only ruled out by an
        // explicit PHONE_TYPE_NONE.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen, the storage step continues only if writing
        // is now allowed and a request is still pending. Otherwise the pending request is dropped.
        switch (requestCode) {
            case REQUEST_SETTINGS:
                if (canWriteSettings()) {
                    // Permission might have been granted
                    if (pendingPermissionGroup != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionGroup, pendingItemIndex);
                    }
                } else {
                    pendingPermissionGroup = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the playlist to the service and starts the playlist's current index, or 0
            // without a playlist. The analytics getters below are called for their side effects
            // only; their results are not used.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio509280");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the playlist's cursor moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a
                // stored OFF becomes ONE_TRACK with the "repeating current song" toast.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            } else {
                return;
            }
        } else {
            return;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; RecyclerView reports -1 as NO_POSITION for rows no
        // longer bound.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio509280");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuItemIndex = menuItem.getItemId();
        // Item id -1 carries no row, so the base class handles it.
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group ids: 1 to 3 set sound types, 4 shares, 6 fetches track info, 11 downloads then
        // plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18
        // rewinds, 19 deletes the cached file. Every handled group returns true even when its
        // checks skip the action.
        switch (groupId) {
            case 6:
                // Get the track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        gettingTrackItem = item;
                        // Only the item is stored here; onPrepareDialog for this dialog starts the
                        // actual lookup.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1:
                if (showRingtoneMenu) {
                    // Devices that allow writing settings go straight to the storage-permission
                    // step; others first pass through the system settings screen.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                            setRingtoneWithPermission(3, menuItemIndex);

                    } else {
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                }
                break;
            case 4:
                if (showShareMenu) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            String subject = buildNowPlayingText(item);
                            // buildNowPlayingText always wraps its text in the listening_to
                            // string, so the theme-name fallback applies only if that string
                            // itself is empty.
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to,
                                        ThemeHelper.getThemeName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download the track and play it when ready
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    // Only cacheable, non-live items are downloaded; live streams have no end to
                    // store.
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps requests for different
                        // tracks separate, because the platform treats pending intents with equal
                        // request codes and intents as one, even when their extras differ.
                        int requestCode = IdGenerator.nextId();
                        Playlist itemPlaylist = playlist;
                        String itemTitle = item.title;
                        Intent intent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", menuItemIndex);
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if (itemPlaylist != null) {
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio509280_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", itemTitle);
                        }
                        // Nested pending intent that lets the player reload the saved playlist
                        // file if it starts without this activity's playlist.
                        Intent loadIntent = Audio509280_PlaylistManager.createLoadIntent(this, "Audio509280_playlist.json");
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPI = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playPI != null) {
                            // With the cache service bound the download starts directly. Otherwise
                            // a DOWNLOAD intent carries the same URI, the autoplay flag and the
                            // play intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, playPI);
                            } else {
                                Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", playPI);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio509280");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();

                        }
                    }
                }
                break;
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling has no intent fallback, so it only works while the cache service is
                // bound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(menuItemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio509280");
                break;
            case 16:
                // Pause the track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop the track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Rewind the track to the start
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    // On the current track the player seeks to 0 and the stored cache progress is
                    // reset. On another row only the cache progress is reset, which needs the
                    // cache service. The rows are redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(playlist.getUri(menuItemIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        // Deletes directly through the bound cache service, or otherwise sends a
                        // DELETE intent with the track URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item.uri);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The list views are looked up right after super.onCreate, so the layout must be in place
        // by then; setupList and playTrack depend on these fields.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio509280_activity_title);
         this.recyclerView = (RecyclerView)  findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
         this.layoutManager = new LinearLayoutManager(this);
         this.recyclerView.setLayoutManager(this.layoutManager);

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeColor(this);
        }

        boolean savedShowingTrackInfo = false;
        // A lookup still in progress counts as showing track info, which later forces a fresh
        // playlist load. The bundle keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                savedShowingTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read before the playlist is loaded; setupList or the player connection consumes it
            // once both are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle: expandable arrays are loaded from the saved file, and fixed
        // arrays become a playlist right away. When it is already loading or expanding, no second
        // request is started, and a running expansion only gets its spinner back.
        if (!Audio509280_PlaylistManager.isLoadingOrExpanding(this)) {

            // Load the playlist and set up the list
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio509280_track_types,
                    R.array.Audio509280_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeMilliseconds = 86400000L; // 24 hours
                if (showingTrackInfo || savedShowingTrackInfo) {
                    maxAgeMilliseconds = 0;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio509280/playlist_79";
                expander = expander.addTracks(this, R.array.Audio509280_track_files,
                        R.array.Audio509280_track_titles, R.array.Audio509280_track_descriptions,
                        R.array.Audio509280_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                setupList();
            }
        } else {
            // On a fresh start these flags are computed here; after recreation they came from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio509280_track_types,
                        R.array.Audio509280_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio509280_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Stored for onPause, which compares the rotation to tell a screen rotation from the user
        // leaving.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotationAtCreate = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id and reused until removeDialog. The track-info
        // dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills. Both of
        // its close paths clear showingTrackInfo.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                                              int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running lookup and removes the
                // dialog, so the next request builds and prepares it afresh. Without a loader
                // nothing is cleared.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dlg;
            default:
                return super.onCreateDialog(id);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share item is pinned to the toolbar when enabled, and removed otherwise.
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
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout lnlAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, lnlAdLayout);
    }

    @Override
    public void onDestroy() {
        // A config-change recreation keeps playing; any other destruction stops playback. The
        // lookup is cancelled and audioService dropped, so later callbacks do not reach the stale
        // service.
        if (audioService != null && !retainingInstance &&
                audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(intent);
        }
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int itemId = menuItem.getItemId();
        if (itemId == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio509280.this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.share) {
            handled = true;
            // Share text comes from the active service first, skipping the placeholder no_track
            // text and adding the URI of a remote item. Otherwise it comes from the playlist's
            // current item. If that is still empty, it names the theme. Example: the service shows
            // "Intro" for a remote item, so the text is the listening_to string for "Intro", a
            // space, then the URI.
            String nowPlaying = "";
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem item = audioService.getCurrentItem();
                if (item != null && item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item = playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(item);
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        ThemeHelper.getThemeName(this, themeId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
        } else if (itemId == R.id.refresh) {
            handled = true;

            // Refresh the list
            saveScrollPosition();
            expandPlaylist();

            // Log this event
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Refresh", "Audio509280");
        } else if (itemId == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG)
                    .show();
        } else if (itemId == R.id.repeat_mode_all) {
            // Repeat choices are consumed only when a playlist exists; otherwise the base class
            // gets them.
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(RepeatMode.OFF, null);
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops when the activity leaves the foreground, unless the rotation differs from
        // the one at creation. For example, created at ROTATION_0 and paused at ROTATION_90 keeps
        // playing, since that pause belongs to a rotation.
        if (audioService != null && audioService.isPlaying()) {
            // Stop playing unless the orientation has changed
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (rotationAtCreate == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveScrollPosition();
        // Cleared here; the retain hook, which runs later during a configuration change, sets it
        // again before onDestroy.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView tv;
        View tvHeading;
        View tvLine;

        switch (id) {
            // For live streams, a URI equal to lastBadHtml skips the network and shows empty info.
            // Other streams use StreamInfoTask. Assets are read through a file descriptor, and
            // other files use StreamTrackInfoTask. Each result reaches showTrackInfo through its
            // callback object. Without an item, for example after a cancel, the dialog is removed.
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            gettingTrackItem = item;
                            Downloader.DownloadListener gettingTrackInfoCallback = new Audio509280TrackDownloadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(
                                    gettingTrackInfoCallback);
                            trackInfoLoader = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        TrackInfoCallback gettingTrackInfoCallback = new Audio509280TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(
                                    gettingTrackInfoCallback);
                            trackInfoLoader = task;
                            try {
                                String filename = item.uri;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder "sounds" and uri "a.ogg" open "sounds/a.ogg".
                                if (playlist.folder != null && !"".equals(playlist.folder)) {
                                    filename = playlist.folder + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                gettingTrackItem = null;
                                final AudioItem item2 = item;
                                // A missing asset still ends in the info dialog, with empty
                                // metadata. Posting defers the removal until this prepare call has
                                // returned.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item2, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(
                                    gettingTrackInfoCallback);
                            trackInfoLoader = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream details, description) shows its
                // heading, divider and text only when the text is non-empty; otherwise all three
                // are GONE. The title falls back to a "no title" string.
                if (showingTrackInfo && trackInfoView != null) {

                    View ctv = trackInfoView.findViewById(R.id.title_text);
                    if (ctv != null) {
                        String tvs = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tvs = trackInfoTitle;
                        } else {
                            tvs = getString(R.string.track_has_no_title);
                        }
                        ((TextView) ctv).setText(tvs);
                    }
                    tvHeading = trackInfoView.findViewById(R.id.artist_heading);
                    tvLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (tvHeading != null) tvHeading.setVisibility(View.VISIBLE);
                        if (tvLine != null) tvLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvHeading != null) tvHeading.setVisibility(View.GONE);
                        if (tvLine != null) tvLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    tvHeading = trackInfoView.findViewById(R.id.album_heading);
                    tvLine = trackInfoView.findViewById(R.id.album_line);
                    tv = ((TextView) trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (tvHeading != null) tvHeading.setVisibility(View.VISIBLE);
                        if (tvLine != null) tvLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvHeading != null) tvHeading.setVisibility(View.GONE);
                        if (tvLine != null) tvLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    tvHeading = trackInfoView.findViewById(R.id.year_heading);
                    tvLine = trackInfoView.findViewById(R.id.year_line);
                    tv = ((TextView) trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (tvHeading != null) tvHeading.setVisibility(View.VISIBLE);
                        if (tvLine != null) tvLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvHeading != null) tvHeading.setVisibility(View.GONE);
                        if (tvLine != null) tvLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    tvHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    tvLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (tvHeading != null) tvHeading.setVisibility(View.VISIBLE);
                        if (tvLine != null) tvLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tvHeading != null) tvHeading.setVisibility(View.GONE);
                        if (tvLine != null) tvLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    tvHeading = trackInfoView.findViewById(R.id.description_heading);
                    tvLine = trackInfoView.findViewById(R.id.description_line);
                    tv = ((TextView) trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (tvHeading != null) {
                            tvHeading.setVisibility(View.VISIBLE);
                        }
                        if (tvLine != null) {
                            tvLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the scroll view has laid out
                                // its new text; restores the offset saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (tvHeading != null) tvHeading.setVisibility(View.GONE);
                        if (tvLine != null) tvLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
        }
        return;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry for the current mode; any mode other than ONE_TRACK and
        // ALL_TRACKS checks the "off" entry.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatResId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Request codes 1 to 3 are the group numbers from setRingtoneWithPermission, each mapped
        // back to its RingtoneManager type and applied to the stored row. The pending request is
        // cleared after every result, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart: a playlist left in EXPANDED status is
        // expanded again, and one left in SAVED status is reloaded with the one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio509280_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load it to get the latest data
                long maxAgeMilliseconds = 86400000L; // 24 hours
                loadPlaylist(maxAgeMilliseconds);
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
        // Runs when the activity is recreated for a configuration change; the flag stops onDestroy
        // and onUserLeaveHint from stopping playback.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    gettingTrackItem);
        }
        // Key must match the one onCreate reads, or the value is lost across recreation.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll offset is only captured while the dialog is showing; otherwise the last stored
        // value is not written under this key.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null,
                    this, SoundboardService.class);
            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so repeated starts never register twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio509280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio509280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio509280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio509280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio509280.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves before unbinding, unless the manager is already saving or expanding, in which case
        // it writes the file itself.
        if (playlistExpandable && !Audio509280_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is reset only together with serviceBound, so a bind still waiting for its
        // connection keeps blocking onStart.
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
        // View references are dropped, so the lazy lookups rebind them to the current views.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bkgdColor, int textColor) {
        // -1 means no background color was found; the previous color is kept.
        if (bkgdColor != -1) {
            toolbarColor = bkgdColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user chooses to leave, such as pressing Home. Playback stops unless the
        // activity is being recreated.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(intent);
        }
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to update
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to update when a ringtone was set or could not be set
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service plays this activity's playlist. State changes
         * redraw the rows, position changes move the seek bar and time label, and errors replace
         * the track title with the message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int time = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is reset from the service's duration on each position
                        // update, so the bar scales to the track now playing.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(time);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(time));
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio509280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service may take the new list
                // when it has none or holds the list shown until now, so a service playing a
                // different playlist is not taken over.
                boolean play = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();

                    if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist)) {
                        play = true;
                    }
                }
                // Modes are read before the swap, so their fallbacks see the old playlist rather
                // than the newly loaded one.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio509280_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                     playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupList();

                    // Save the playlist
                    savePlaylist();

                    // Reset the service
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio509280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.dranenix.voicesofmlbb.Audio509280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean play = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();

                    if (oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist)) {
                        play = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio509280_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                     playlist.repeatMode = repeatMode;
                     playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupList();

                    // Reset the service
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                hideRefreshAction();

            } else if ("com.dranenix.voicesofmlbb.Audio509280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dranenix.voicesofmlbb.Audio509280.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the player's state
     * for every playlist item, returning true when any record changed so the rows are redrawn. The
     * activity field must be set before execute. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio509280 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean refresh = false;
            Playlist playlist = activity.playlist;
            if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            } else {

                boolean enableCache = CachePreferences.isCacheEnabled();
                boolean enableQueue = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is an empty item,
                    // so no row counts as current.
                    AudioItem currentTrackItem = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int numItems = activity.playlist.size();
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean startIsCurrent = item.isSameAs(currentTrackItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone, or whose file
                                // cannot be checked because caching is disabled or no file name is
                                // stored, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = false;
                                    if (enableCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getLocalPath(cacheItem.fileName));
                                        cacheFileExists = (file.exists());
                                    }
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.markDownloaded(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (enableCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getLocalPath(cacheItem.fileName));
                                        cacheFileExists = (file.exists());
                                    }
                                    if (cacheFileExists) {
                                        activity.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download off, or when the item is not QUEUED, a
                                // PLAYING or STREAMING mark left on a track that is not the
                                // current one becomes STOPPED. With auto-download on, a QUEUED
                                // cacheable non-live item starts downloading.
                                if (!enableQueue || cacheState != CacheItem.CacheState.QUEUED) {
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isPlayingPlaylist || !startIsCurrent) {
                                            activity.audioCacheService.setCacheStatus(uri,
                                                    CacheItem.CacheState.STOPPED);
                                            refresh = true;
                                        }
                                    }
                                } else {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, depending on whether the service streams, and PAUSED
                            // while paused.
                            if (isPlayingPlaylist && startIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the disk reconciliation runs; playback marks
                    // are left as they are.
                    int numItems = activity.playlist.size();
                    for (int i = 0; (i < numItems) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists = false;
                                    if (enableCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getLocalPath(cacheItem.fileName));
                                        cacheFileExists = (file.exists());
                                    }
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.markDownloaded(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (enableCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getLocalPath(cacheItem.fileName));
                                        cacheFileExists = (file.exists());
                                    }
                                    if (cacheFileExists) {
                                        activity.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return refresh;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the UI thread; a cancelled task or an unchanged cache leaves the rows as
            // they are.
            if (!isCancelled() && result && activity.recyclerView != null) {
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
    void finishTrackInfoLoad() {
        trackInfoLoader = null;
        gettingTrackItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }
}
