/*
 * Shows a list of audio clips in a RecyclerView, plays them through a bound audio service, and
 * lets a long-press menu set a clip as ringtone, notification or alarm sound, share it, fetch its
 * track info or manage its cached download. The list is either built directly from bundled
 * resource arrays in onCreate or loaded, expanded and saved by a playlist-manager service whose
 * results come back as local broadcasts to PlaylistManagerReceiver. onStart binds the audio
 * service and registers three receivers, and onStop saves, unbinds and unregisters them. The
 * service connection reconciles the activity's playlist with the service's and runs any pending
 * autoplay. Setting a sound passes through a write-settings step and then a storage-permission
 * step, with pendingPermissionType and pendingPermissionTrack carrying the request across the
 * dialogs and system callbacks.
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
 * Receives row clicks and per-row context-menu requests from PlaylistAdapter, and clicks from the
 * transport buttons through onClick.
 */
public class Audio269563 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Item whose track info is being looked up; non-null from the moment the progress dialog is
     * requested until the lookup ends or is cancelled. It is saved under "GettingTrackInfo", so a
     * recreated activity sees a lookup still in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * True when the resource arrays need expanding by the playlist manager; it gates the save in
     * onStop and the reload in onRestart, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes that
     * item.
     */
    private boolean refreshNeeded;
    /**
     * Records a request to animate refresh made before the menu item existed; onCreateOptionsMenu
     * replays it once the item has been found.
     */
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification, and consumed by
     * whichever runs first with the service available (the connection callback or refreshAdapter),
     * which then plays track 0.
     */
    private boolean autoPlayPending;

    private Playlist playlist;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs before onDestroy during a
     * configuration change, so onDestroy leaves playback running; onPause clears it again.
     */
    private boolean configChanging;
    /**
     * Display rotation recorded in onCreate, so onPause can tell a rotation from a real pause; -1
     * means it was never read.
     */
    private int rotation = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean serviceBound = false;
    /**
     * True while a bindService call is pending, so onStart does not bind a second time before
     * onServiceConnected has run.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * A single Toast is reused by setRepeatMode, so repeated taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null check below covers the case
            // where that reference yields no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                // A service that already holds a non-empty list for this same playlist wins: its
                // object is adopted, so the current index and playback state match what is
                // actually playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        // Adopt the service's copy of the list
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // With no list, or an empty one, the service is given this activity's list.
                    audioService.setPlaylist(playlist);    // update service with our list
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent takes priority over the default
                // first track. Both flags are cleared afterwards, so refreshAdapter will not start
                // playback a second time.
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
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding for the cache service; once it is connected, the context-menu download, cancel,
     * rewind and delete actions call it directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file name is passed first, then the activity-specific file name for
            // the service to merge into it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio269563_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistExpander = null;
        }
    };

    private TextView titleView;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Each tick flips blinkVisible, so successive runs alternately show and hide the current-time
     * label.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's current position, then reposts itself
     * every 1000 ms for as long as the service reports it is playing. The loop therefore ends on
     * its own when playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has none; the label then shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                // The label is looked up lazily because it may not exist in the layout when the
                // runnable is created.
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(position));
                }
            } else {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);   // update every second
            }
        }
    };

    private boolean blinkVisible = false;

    private final Handler uiHandler = new Handler();

    /**
     * Builds the "listening to" share text. For example, title "Intro" with artist "A" and year
     * "2001" but no album gives "Intro (A, 2001)", and a remote item then gets " " plus its URI
     * appended. A missing title falls back to the URI alone, and a null item formats an empty
     * name.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = "";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    trackName = title + " (" + details + ")";
                } else {
                    trackName = title;
                }

                // The URI is appended only when a title exists; the no-title branch below already
                // uses the URI as the whole name.
                if (item.isRemote()) {
                    String s = item.uri;
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += s;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackName = item.uri;
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none was requested.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 means the theme colour has not been resolved yet; onCreate fills it in from ThemeHelper.
     */
    int themeColor = -1;
    /**
     * Types 1, 2 and 3 map to ringtone, notification and alarm sound, and the same number serves
     * as the permission request code. -1 in both fields means no request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Applies the sound at once if storage permission is already granted. Otherwise it either
     * shows a rationale dialog first or requests directly; the answer arrives in
     * onRequestPermissionsResult with type as the request code. The pending fields stay set until
     * then, because that callback reads the track back from them.
     */
    private void requestStoragePermission(final int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field, not the captured type, but both hold the same
                                // value unless the dialog's negative path has reset it.
                                ActivityCompat.requestPermissions(Audio269563.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Any type other than 1 to 3 does nothing here, but the pending request is still
            // cleared.
            switch (type) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing the maximum age in
     * milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and NOT_LOADED falls through to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269563.PlaylistManager.action.LOAD", null,
                this, Audio269563_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269563_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * These fields hold the track-info dialog's contents. They are written by showTrackInfo, saved
     * and restored with the instance state, and read by onPrepareDialog, so the dialog can be
     * refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared by isNewErrorHtml; it is carried through instance state under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;

    /**
     * The text is also kept in statusText so onSaveInstanceState can restore it. The view is
     * looked up again whenever playTrack or onStop has dropped the cached reference.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Always moves the playlist's current index, but starts the service only when the adapter has
     * an item at that position and the service is connected. It then pushes the list to the
     * service and sends the play action with TRACK_INDEX.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached view makes the next status update look it up again.
            titleView = null;

            // The play intent doubles as the bind intent when no connection exists yet;
            // serviceBinding stops onStart from binding again meanwhile.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds a playlist descriptor with this list's id, modes and class name, puts it into the
     * manager's static slot, then sends EXPAND with the resource-array ids and asks for the result
     * to be saved. PlaylistManagerReceiver later reads the finished list back from that same slot,
     * and the animation started here is stopped on EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269563.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269563_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269563/playlist_8";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio269563_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269563_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269563_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269563_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269563_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269563_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and updates it afterwards, restores the saved scroll
     * position, then handles autoplay. Because && binds tighter than ||, a track starts only when
     * the service is stopped, or paused on a different playlist. A service playing, or paused on
     * this same list, is left alone.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269563));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is used up whether or not playback actually started.
                autoPlayTrack = -1;
            } else {
                // Without a pending default autoplay there is nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Dispatches the transport buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play sends the service this list and its current index, or 0 when there is no list,
        // tagged with player type 1.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269563");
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
            // When the service holds this playlist, it moves to the previous track itself.
            // Otherwise only the local index moves and the rows are redrawn.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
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
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if ( shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
            // the new mode.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and (for ringtones only) the device has telephony. Each failure
     * shows a toast and stops. On success it hands the item, the playlist folder and the
     * RingtoneManager type to SetRingtoneService.
     */
    private void setAsSound(int index, int type) {
        if (!isStorageMounted()) {
            Context context = this;
            int duration = Toast.LENGTH_LONG;
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(context, message, duration).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                int duration = Toast.LENGTH_LONG;
                int message = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, message, duration).show();
            }
        } else {
            int duration = Toast.LENGTH_LONG;
            int message = R.string.error_no_playlist;
            Toast.makeText(this, message, duration).show();
        }
    }

    /**
     * Throws IllegalArgumentException for anything but the three RingtoneManager types; setAsSound
     * only ever passes those three.
     */
    private String soundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }


    /**
     * Yields "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so no track is played.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269563");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269563_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    private PlaylistHolder playlistExpander;

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the bound service and the playlist, then persists its enum name under
     * REPEAT_MODE, so getRepeatMode prefers the stored value from then on. The toast is shown only
     * for a non-empty message; the menu paths pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // store it
        SharedPreferences shared = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so a loadRepeatMode that follows reads the new
                // value.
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
     * OK and Cancel share one listener that tells them apart by the which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * False without a cache service or with an empty name; otherwise checks that the file exists
     * at the path the cache service maps the name to.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether to query a live stream.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Background task that reconciles each playlist entry's cache record with the files on disk,
     * the caching preferences and the current playback state. owner must be set before execute,
     * because doInBackground dereferences it.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio269563 owner;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever a cache record is changed, so onPostExecute redraws the list only in
            // that case.
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean saveCachedFiles = CachePreferences.isCacheEnabled();
                boolean autoResume = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // Only when the service holds this playlist is its current item compared
                    // against; otherwise AudioItem.empty() is used for the comparison.
                    boolean playlistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playingItem = (playlistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++ ) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingItem);
                            if (owner.cacheService.isInCache(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                // A record flagged as downloaded loses the flag when caching is
                                // off or its file is gone. A record in state DOWNLOADED without
                                // the flag either gains the flag (file present, caching on) or
                                // drops back to NONE.
                                if (cacheItem.downloaded) {
                                    boolean keep = saveCachedFiles && owner.isCachedFilePresent(cacheItem.fileName);
                                    if (!keep) {
                                        changed = true;
                                        owner.cacheService.markDownloaded(url, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    changed = true;
                                    boolean keep = saveCachedFiles && owner.isCachedFilePresent(cacheItem.fileName);
                                    if (keep) {
                                        owner.cacheService.markDownloaded(url, true);
                                    } else {
                                        owner.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                // The state is read from cacheItem, the record fetched at the top
                                // of this iteration.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download enabled, queued entries are resumed, but only
                                // for cacheable items that are not live streams.
                                if (autoResume && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying || !isPlayingTrack) {
                                        changed = true;
                                        owner.cacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the record as it is.
                            if (playlistPlaying && isPlayingTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setCacheStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setCacheStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setCacheStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded-file reconciliation runs and
                    // no playback state is applied.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++ ) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.cacheService.isInCache(url)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean keep = saveCachedFiles && owner.isCachedFilePresent(cacheItem.fileName);
                                    if (!keep) {
                                        changed = true;
                                        owner.cacheService.markDownloaded(url, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    changed = true;
                                    boolean keep = saveCachedFiles && owner.isCachedFilePresent(cacheItem.fileName);
                                    if (keep) {
                                        owner.cacheService.markDownloaded(url, true);
                                    } else {
                                        owner.cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }
            // The boolean is autoboxed and arrives in onPostExecute as a Boolean.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task skips the redraw even when it changed records.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private Audio269563.CacheRefreshTask cacheTask;

    /**
     * The track-info lookup in progress; it is cancelled in onDestroy and when the progress dialog
     * is cancelled.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Called when a lookup ends, with its result, DownloadResult.empty() or null. It clears the
     * lookup state, then posts to uiHandler, which was created on the thread that constructed the
     * activity, so the dialog work runs there. The posted code removes the progress dialog, fills
     * the info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title ;
                    String shoutCast;
                    // A null or empty result leaves just the item's title, with no stream
                    // statistics.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is placed below the item title after two line
                        // separators.
                        if (result.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // A non-zero status reads as online, zero as offline; the five lines of
                        // listener counts and bitrate are then joined with line separators.
                        String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String current = getString(R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
                        String peak = getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
                        String max = getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
                        String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                        shoutCast = status + lineSeparator + current + lineSeparator + peak + lineSeparator + max + lineSeparator + bitrate;
                    } else {
                        title = item.title;
                        shoutCast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutCast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh lookup result always opens the dialog scrolled to its top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            });
        }

    }

    /**
     * Key in the shared "SoundBoardActivity" preferences file, written by setRepeatMode and read
     * by loadRepeatMode.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Key in this activity's own preferences, holding the first fully visible row.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    /*
     * Dialogs
     */

    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True from the moment the info dialog is shown until OK or cancel closes it. It is saved with
     * the instance state so onPrepareDialog refills the views after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog; onSaveInstanceState reads the dialog's scroll position from it.
     */
    private View trackInfoView;

    private int toolbarBackgroundColor = -0x20000001;
    private int toolbarForegroundColor = -0x20000001;
    private int toolbarColor;

    /*
     * Lifecycle
     */

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 is treated as "no colour", which keeps the previous toolbar colour.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    /**
     * Sets up the list, restores track-info and refresh state from the bundle, works out autoplay
     * from the launching intent, and then obtains the playlist, either synchronously from
     * resources or through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio269563_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        boolean trackInfoPending = false;
        // Restores the track-info dialog contents, status text and refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a lookup was in progress; trackInfoPending then shortens
            // the playlist load's maximum age below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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
                showStatusText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent can ask for a specific track and mark the launch as coming from
            // a notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Default autoplay applies only to a fresh launch. Recreations and taps on the playback
        // notification leave playback as it is.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is not already loading or expanding, an expandable list is loaded with
        // a maximum age of 86400000 ms (one day), or 0 while track info is showing or pending. A
        // non-expandable list is built right here from the resource arrays. While the manager is
        // busy, a fresh start only recomputes the flags, and a running expansion restarts the
        // animation.
        if (!Audio269563_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269563_track_types, R.array.Audio269563_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Not expandable; build the playlist from the bundled resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269563/playlist_8";
                expander = expander.addTracks(this, R.array.Audio269563_track_files, R.array.Audio269563_track_titles,
                        R.array.Audio269563_track_descriptions, R.array.Audio269563_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                this.playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this, R.array.Audio269563_track_types, R.array.Audio269563_track_files);
                playlistExpandable = refreshNeeded;
            }

            if (Audio269563_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Recorded for onPause's rotation comparison.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

    }

    /**
     * Stops playback unless the activity is being destroyed for a configuration change, cancels
     * any track-info lookup and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Leaving through the home button or a similar user action stops playback, except during a
     * configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Marks the coming destruction as a configuration change, for onDestroy to check.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info, refresh and status state that onCreate reads back; the keys on both
     * sides must match exactly, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is not written.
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
     * Stops playback when the display rotation matches the one recorded at creation, i.e. when the
     * pause does not come from rotating. For example, rotation 0 at creation and 0 now stops
     * playback, while 0 then 1 leaves it running for the recreated activity.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Stop playback unless the screen was rotated
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int newRotation = display.getRotation();
                if (rotation == newRotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        // The scroll position is saved on every pause, and configChanging is cleared so a later
        // real exit stops playback again.
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * For expandable lists only: the ad is refreshed, and the list is re-expanded when the
     * manager's status is EXPANDED, or reloaded with a one-day maximum age when it is SAVED. Any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio269563_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the soundboard service with the START action and player type 1, unless a binding
     * exists or is pending. Then it registers the three local receivers; each is created only when
     * its field is null, so a repeated onStart never registers one twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269563.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache task, unbinds, unregisters and nulls the receivers so onStart can recreate them, drops
     * cached views and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio269563_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }


    /**
     * The share item becomes an always-visible action with its icon when shareMenuEnabled is set,
     * and is removed otherwise. The refresh item is kept only when refreshNeeded is set, and a
     * pending refresh animation is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }


    /**
     * Checks the repeat submenu entry that matches the current mode; OFF, or any mode without a
     * matching case, checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handles the repeat, refresh, stop, go-to-current and share items, and passes everything else
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The repeat items act only when a playlist exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh saves the scroll position first, so the expanded list can be scrolled back
            // to the same row by refreshAdapter.
            case R.id.refresh:
                handled = true;
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269563");
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Share text comes from the service's now-playing text (ignoring the "no track"
            // string) plus the URL of a remote item. Without an active service it comes from the
            // list's current item. If both are empty, the theme name is used.
            case R.id.share:
                String trackInfo = "";
                if (audioService != null && audioService.isActive()) {
                    String trackName = audioService.getNowPlayingText();
                    boolean trackInfoReady = trackName != null && trackName.length() > 0;
                    if (trackInfoReady && !trackName.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackName);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        String trackURL = trackItem.uri;
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += trackURL;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackInfo = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackInfo);
                startActivity(intent);
                handled = true;
                break;
        }

        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The request code is the sound type (1 to 3). A grant applies that sound to the stored track;
     * any other code goes to the superclass. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int type, String[] permissions, int[] grantResults) {
        int track;
        int ringtoneType;
        switch (type) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = pendingPermissionTrack;
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(track, ringtoneType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = pendingPermissionTrack;
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(track, ringtoneType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = pendingPermissionTrack;
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsSound(track, ringtoneType);
                }
                break;
            default:
                super.onRequestPermissionsResult(type, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Request code for the system write-settings screen, kept apart from the sound-type codes 1 to
     * 3.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * On return from the write-settings screen, a granted permission moves the pending request on
     * to the storage-permission step; a refusal drops it.
     */
    @Override
    public void onActivityResult(int code, int resultCode, Intent returnIntent) {
        if (code == PERMISSION_REQUEST_WRITE_SETTINGS) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(code, resultCode, returnIntent);
    }


    /**
     * Builds the info dialog and the progress dialog; both OK and cancel on the info dialog clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
     * Runs each time a managed dialog is shown. For the info dialog it fills the views; for the
     * progress dialog it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Each section's heading, divider and text are shown when its field is non-empty
                // and hidden entirely otherwise; the title alone falls back to a "no title"
                // string.
                if (showingTrackInfo && trackInfoView != null) {
                    View view;
                    TextView textView;

                    view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        textView = (TextView)view;
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }


                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            textView = (TextView)view;
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            textView = (TextView)view;
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            textView = (TextView)view;
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            textView = (TextView)view;
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            textView = (TextView)view;
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after the
                            // text has been laid out; it is restored only when a description is
                            // shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Live streams are queried with a StreamInfoTask unless isNewErrorHtml rejects the
                // URL, in which case an empty result is shown at once. Other items use an asset or
                // a remote track-info task.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        String trackURL = item.uri;
                        if (isNewErrorHtml(trackURL)) {
                            pendingTrackItem = item;

                            Downloader.DownloadListener listener = new TrackDownloadListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackURL});
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {

                        pendingTrackItem = item;
                        TrackInfoCallback listener = new TrackInfoReadyCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String trackFile = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed, so folder "sounds" and
                                // uri "a.mp3" open the asset "sounds/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    trackFile = folder + "/" + trackFile;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public final void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                                break;
                            }
                        } else {
                            StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item (e.g. the lookup ended before a recreation), the
                    // progress dialog is removed in a posted runnable instead of starting
                    // anything.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /*
     * Context menu
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        int groupId = item.getGroupId();
        // An item without a row position is left to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    int id;
                    if (playlist != null) {
                        AudioItem file = playlist.getItem(position);
                        if (file != null) {
                            String trackInfo = describeTrack(file);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", trackInfo);
                        } else {
                            id = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        id = R.string.error_no_playlist;
                        Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // The lookup itself starts in onPrepareDialog, which reads pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem file = playlist.getItem(position);
                    if (file != null) {
                        pendingTrackItem = file;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct;
                        // with flags 0, a matching intent under a reused code would return the
                        // existing PendingIntent instead of a new one.
                        final int autoPlayId = IdGenerator.nextId();
                        final Playlist cachedPlaylist = playlist;
                        final String trackTitle = item2.title;
                        Intent intent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if (cachedPlaylist != null) {
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", cachedPlaylist.id);
                        }
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269563_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", trackTitle);
                        }
                        // A pending intent for reloading this playlist's JSON travels inside the
                        // play intent as an extra.
                        Intent loadIntent = Audio269563_PlaylistManager.createLoadIntent(this, "Audio269563_playlist.json");
                        final PendingIntent pendingLoadIntent = PendingIntent.getService(
                                this,
                                IdGenerator.nextId(),
                                loadIntent,
                                0
                        );
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        final PendingIntent pendingPlayIntent = PendingIntent.getService(
                                this,
                                autoPlayId,
                                intent,
                                0
                        );
                        if (pendingPlayIntent != null) {
                            String trackURL = item2.uri;
                            // The download is started through the bound cache service when there
                            // is one, and otherwise through a DOWNLOAD intent that carries the
                            // autoplay intent along.
                            if (cacheService != null) {
                                cacheService.startDownload(trackURL, false, true, pendingPlayIntent);
                            } else {
                                Intent cache = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", trackURL);
                                cache.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                cache.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cache);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio269563");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem file = playlist.getItem(position);
                    if (file != null && file.isCacheable() && !file.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(file.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", file.uri);
                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem file = playlist.getItem(position);
                        if (file != null) {
                            cacheService.cancelDownload(file.uri);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269563");
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    // Pause, stop and rewind act only on the row that is the current track of the
                    // playlist the service holds.
                    boolean doIt = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (doIt) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean doIt = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (doIt) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean doIt = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (doIt) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        // Rewinding also zeroes the cached progress. For a row that is not
                        // playing, only the cached progress is reset, and only when the cache
                        // service is bound.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(position), 0);
                        }
                        doIt = true;
                    } else if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getUri(position), 0);
                        doIt = true;
                    } else {
                        doIt = false;
                    }
                    if (doIt) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem file = playlist.getItem(position);
                    if (file != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(file.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", file.uri);
                            startService(cacheIntent);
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
     * Adds only the sound and share entries, each tagged with its group and the row position as
     * item id so onContextItemSelected can recover both. A ringtone entry appears only on devices
     * with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null ||
                !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem trackItem = playlist.getItem(position);
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            if (isPhoneCapable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /*
     * Options menu
     */

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Enum valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences shared = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE);
        if (shared != null) {
            String testString = shared.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(testString);
        }
        return repeatMode;
    }

    /**
     * Scrolls to the row stored by saveScrollPosition, or to row 0 when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences shared = getPreferences(Context.MODE_PRIVATE);
        if (shared != null) {
            int listIndex = shared.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 (no row fully visible, e.g. an empty list) is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences shared = getPreferences(Context.MODE_PRIVATE);
            if (shared != null) {
                SharedPreferences.Editor editor = shared.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this same playlist, whether or not it is playing; it routes
     * prev/next and filters the service's broadcasts.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 the permission is granted at install time, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package, whose return lands in onActivityResult under code 50; cancel or
     * back clears the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int track) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = track;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Only a telephony manager reporting PHONE_TYPE_NONE makes the device count as unable to take
     * a ringtone; a missing manager counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean isCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isCapable = false;
        }
        return isCapable;
    }

    private static boolean isStorageMounted() {
        boolean mounted;
        String state = Environment.getExternalStorageState();
        mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * Without a menu item yet, the request is remembered in refreshAnimating for
     * onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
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

    /**
     * The playlist is placed in the manager's static slot and then a SAVE request is sent with the
     * JSON file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269563.PlaylistManager.action.SAVE", null, this,
                Audio269563_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269563_playlist.json");
        Audio269563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the updated list to the service, keeping its current track where possible
    private void syncServicePlaylist(Playlist updatedList) {
        if (audioService != null && updatedList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers pass the list already stored in playlist, so this compares the service's
                // list with the new one. A different playlist makes the method return without
                // handing anything over; the same playlist carries the current track over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(updatedList)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise that item is searched for in the updated list, first as an
                    // item and then by URI. An item not found leaves the updated list's index
                    // unchanged.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = updatedList.indexOf(audioItem);
                            if (index == -1) {
                                index = updatedList.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (updatedList.isValidIndex(index)) {
                        updatedList.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the list
                // replaces the service's.
                updatedList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(updatedList);
            audioService.playerType = 1;
        }
    }

    /*
     * Private classes
     */

    /**
     * Handles the broadcast intents fired by the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return; // only handle broadcasts for this playlist
            }

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is reset from the service's duration on every position
                        // update, so a new track's length takes effect on its first update.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }

                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
                return;
            }


        }
    }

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
                return;
            }

            if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Takes the manager's finished list from its static slot on LOADED or EXPANDED, keeps the
     * current repeat and shuffle modes, syncs it to the service and redraws. NOT_LOADED falls back
     * to expanding from resources, and ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.Audio269563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // doIt is decided against the old list before playlist is replaced: true when the
                // service has no list or holds this same playlist.
                boolean doIt = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        doIt = true;
                    }
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist updatedList = Audio269563_PlaylistManager.getCurrentPlaylist();
                if (updatedList != null) {
                    playlist = updatedList;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (doIt) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                return;
            }

            if ("com.dranenix.voicesofmlbb.Audio269563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.dranenix.voicesofmlbb.Audio269563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean doIt = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        doIt = true;
                    }
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist updatedList = Audio269563_PlaylistManager.getCurrentPlaylist();
                if (updatedList != null) {
                    playlist = updatedList;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (doIt) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            if ("com.dranenix.voicesofmlbb.Audio269563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.dranenix.voicesofmlbb.Audio269563.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum valueOf throws IllegalArgumentException for a status name with no
                    // matching constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
                return;
            }

        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void fillTrackInfoFields() {
        removeDialog(DIALOG_SHOW_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }
}
