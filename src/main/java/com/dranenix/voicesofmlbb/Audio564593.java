/*
 * Shows a playlist of tracks in a RecyclerView and controls playback by sending play, pause, stop,
 * next and previous intents to a bound AudioService. onStart binds that service and registers
 * three local broadcast receivers, which update the list, the seek bar and the status text; onStop
 * can save the playlist, then unbinds and unregisters them. A separate playlist-manager service
 * loads, expands and saves the playlist, and its broadcasts swap the new playlist in, hand it to
 * the audio service and redraw the list. Long-press menu groups set a track as a ringtone,
 * notification or alarm sound through a write-settings and storage permission chain, manage cached
 * downloads, or open a track-info dialog filled by background tasks.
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
 * Soundboard screen that lists and plays the tracks of its playlist.
 */
public class Audio564593 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Theme colour id, with -1 meaning not yet read. onCreate fills it once from ThemeHelper, and
     * both share actions use it for their fallback text.
     */
    int themeId = -1;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference, so a
     * running pass cannot outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * True while the track-info dialog (id 2) is meant to be open. It is saved and restored across
     * recreation, and onCreate uses it to skip the daily playlist refresh.
     */
    boolean showingTrackInfo;
    /**
     * Text shown in the track-info dialog. These fields and the next five are written by
     * showTrackInfo, read by onPrepareDialog and kept in the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState
     * and replayed in onPrepareDialog after the views are laid out.
     */
    int trackInfoScrollY;
    /**
     * When true, the next service connection or list refresh starts track 0 if the service is
     * idle. onCreate resets it, and both consumers clear it once they have acted.
     */
    private boolean refreshPending;
    /**
     * Bus for in-process broadcasts. All three receivers are registered on it in onStart and
     * removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Whether the playlist is built through the playlist-manager service rather than directly from
     * resource arrays. It decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private int toolbarColor;
    /**
     * Live reference to the playback service. It is set on connect and cleared in onDestroy, so
     * every user checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistHolder cacheObserver;
    private View trackInfoView;
    private Playlist playlist;
    /**
     * Player type read from preferences in onStart. The service calls in this class set the
     * service's player type to 1 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound becomes true on connect. serviceBindRequested marks a bind already in flight.
     * Together they keep onStart and playTrack from binding twice, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    private static boolean isActive = true;
    /**
     * Track index to start automatically, read from the launching intent's "AutoPlayTrack" extra.
     * -1 means none, and each consumer resets it after one use.
     */
    private int autoPlayTrack = -1;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Refresh action of the options menu. It is null until the menu is built or when the refresh
     * item was removed, in which case the refresh animation is deferred through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item. It is set from playlistExpandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean progressWhenReady;
    /**
     * Operation waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * pendingTrackIndex holds the list position it applies to. Every refusal, cancel and
     * completion resets both to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text put into the status view. It is saved in the instance state so onCreate can show
     * it again.
     */
    private String statusText;
    /**
     * Flags that decide which long-press entries appear and which are acted on. Sharing is off by
     * default, both in the context menu and as a toolbar action.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = false;
    private boolean showShareAction = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Item whose track info is being fetched. It is parcelled into the saved state, and onCreate
     * uses its presence to tell that a lookup was running.
     */
    AudioItem pendingItem;
    /**
     * Running track-info task. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URI for which a network lookup should be skipped. isNewHtml compares item URIs
     * against it, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause. It tells
     * onUserLeaveHint and onDestroy that the activity is being rebuilt, so playback is left
     * running.
     */
    private boolean retainingInstance;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * A single Toast reused by setRepeatMode, so quick repeated taps replace the text instead of
     * stacking toasts.
     */
    private Toast toast = null;

    /**
     * Phase of the blink timer. Each tick shows or hides the time view from this flag and then
     * flips it.
     */
    private boolean titleVisible = false;

    // Toggles the visibility of the current time text.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The tick does nothing until the time view has been looked up, and the phase only
            // advances while a view exists.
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

    private int textColor = -536870913;
    private int highlightTextColor = -536870913;

    /**
     * A Handler made with no arguments is tied to the looper of the thread that creates the
     * activity. Posting removeDialog and the track-info update through it moves that work onto
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
     * a rotation from leaving the screen.
     */
    private int initialRotation = -1;

    /**
     * Links the bound playback service to this screen's playlist, then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its referenced service to AudioService. The
            // result can be null, which the check below covers.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // If the playlist has not loaded yet, nothing is handed over here. The later
            // PLAYLIST_LOADED or EXPANDED broadcast passes it to the service through
            // syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it. The activity adopts the service's
                // object only when both describe the same playlist, and a different playlist on
                // the service is left untouched. An empty or absent service playlist is replaced
                // with ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy if it holds the same playlist.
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
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay index takes precedence over refreshPending. The early return
                // also clears refreshPending, so track 0 is not started on top of the chosen
                // track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Switches the cache service to its shared data file and folds the older per-screen
            // cache file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio564593_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTrackTitleTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTrackTitleTime("0:00");
                    }
                    // The runnable reschedules itself only while the service reports playing, so
                    // the loop ends by itself on pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio564593.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds a share line: the title, then any non-empty album, artist and year in parentheses
     * separated by commas, then the URI for remote items. For example, title "Intro", album
     * "Live", artist "Band" gives "Intro (Live, Band)". An item with no title falls back to its
     * URI alone. The result is always passed through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            desc = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean showAlbum = (album != null && album.length() > 0);
            boolean showArtist = (artist != null && artist.length() > 0);
            boolean showYear = (year != null && year.length() > 0);

            if (showAlbum || showArtist || showYear) {
                desc = desc + " (";
                if (showAlbum) {
                    desc = desc + album;
                    if (showArtist) {
                        desc = desc + ", " + artist;
                    }
                    if (showYear) {
                        desc = desc + ", " + year;
                    }
                } else if (showArtist) {
                    desc = desc + artist;
                    if (showYear) {
                        desc = desc + ", " + year;
                    }
                } else if (showYear) {
                    desc = desc + year;
                }
                desc = desc + ")";
            }

            // Remote items get their URI appended after a space, so the shared text points at the
            // source.
            boolean showDesc = (item.isRemote());
            if (showDesc) {
                if (desc.length() > 0) {
                    desc = desc + " ";
                }
                desc = desc + item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            desc = item.uri;
        }

        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    /**
     * Applies the repeat mode to the service and the playlist, and stores its enum name under
     * REPEAT_MODE. loadRepeatMode reads it back from there. A null or empty prompt updates
     * silently, which the menu choices use.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save in shared preferences.
        SharedPreferences audioPrefs = getSharedPreferences(
                "com.dranenix.voicesofmlbb.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit() writes synchronously, so a following getRepeatMode, for example in
                // onPrepareOptionsMenu, already sees the new value.
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) {
            if (prompt != null && prompt.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(prompt);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. A separate
     * cancel listener covers back or outside taps, so every exit path can reset pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * First step of the chain for setting a sound. It records which operation and track are
     * waiting, then asks for confirmation and opens the system write-settings screen with request
     * code 50. onActivityResult picks up from there.
     */
    private void requestWriteSettings(int permissionCode, int index) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = index;

        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI names this app's package, so the settings screen opens directly
                        // on this app's write-settings toggle.
                        permIntent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(permIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining forgets the pending operation, so a later activity result
                        // cannot resume it.
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(prompt, clickListener, cancelListener);
    }

    /**
     * Capture the result of the Write Settings permission dialog and continue
     * execution of the requested operation.
     *
     * @param requestCode The request code passed to startActivityForResult().
     * @param resultCode   The result code from the dialog.
     * @param data        The Intent passed to the dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used in requestWriteSettings. The permission is checked again
        // here because the settings screen reports nothing useful in resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set, which they are not if the user cancelled
                // the dialog first. The flow then continues to the storage permission step.
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class still receives every result, including code 50, so its own requests keep
        // working.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M, write-settings access needs no runtime grant, so the method reports true.
     */
    private boolean canWriteSettings() {
        boolean retval = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }

        return retval;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a device that reports
     * PHONE_TYPE_NONE is treated as unable to take a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Second step of the chain. If storage is already writable, it runs the sound operation at
     * once and clears the pending state. Otherwise it asks for the permission, after an
     * explanation dialog when the platform suggests one, and onRequestPermissionsResult finishes
     * the job.
     */
    private void requestStoragePermission(int permissionCode, int index) {
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = index;

        // Here, we are requesting the Write external Storage permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The user has seen the explanation, so request the permission
                                ActivityCompat.requestPermissions(Audio564593.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(prompt, clickListener, cancelListener);
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // Permission has already been granted
            switch (permissionCode) {
                // The permission code doubles as the sound type: 1 ringtone, 2 notification, 3
                // alarm. Any other code does nothing.
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clears the pending state only on this synchronous path. The request paths above
            // leave it in place for the permission callback.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Request codes 1 to 3 are the permission codes passed to requestPermissions. The track
        // comes from pendingTrackIndex, because the callback carries no index. An empty grant
        // array means the request was cancelled and nothing is set.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset for every request code, including codes passed on to the base class.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony present when a ringtone is asked for. Each failure shows a toast and
     * stops. On success the item, playlist folder and sound type go to SetRingtoneService, which
     * reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setItemAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index gives a null item instead of calling getItem, so it takes
                // the "could not get selected item" branch.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // If this is a streaming broadcast, then don't allow it to be set.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // If this is an attempt to set a ringtone, then check whether this
                    // device supports telephony before calling the service.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set up the parameters for the SetRingtone service call.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Only ringtone, notification and alarm are
     * accepted, and every caller here passes one of those three.
     */
    private String getSoundTypeName(int type) {
        String retval = null;
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        retval = getString(resId);
        return retval;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent screen named "material" can be reached
        // from this activity.
        boolean parentExists = parentChecker.isReachable(this, "material");
        return parentExists;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio564593_activity_title);
    }

    /**
     * Builds "soundboard_event" by lowercasing the fixed analytics type.
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist-manager service to rebuild the playlist from the track resource arrays and
     * save the result to the JSON file. An empty fallback playlist with the same id and modes is
     * placed in the manager's static slot before the service starts. The refresh animation runs
     * until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio564593_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio564593/playlist_1";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Playlist loadedFallback = expander.build();
        Audio564593_PlaylistManager.setLoadedPlaylist(loadedFallback);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564593_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564593_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564593_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564593_track_types);

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio564593_playlist.json");

        // Setting this to true will automatically save the playlist after it has been expanded.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, then
     * restores the saved scroll position. If the service is connected, it then handles a pending
     * autoplay index or a pending refresh.
     */
    private void refreshList() {
        if (recyclerView == null) {
            // No point in opening up the playlist if there's no list...
            return;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio564593);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll is restored after the adapter has its data, so the saved index refers to rows
        // that exist.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // If autoplay is set and the track is a valid track index, then
            // autoplay it.
            if (autoPlayTrack >= 0) {
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. Example: paused on this same playlist means nothing restarts and the
                // user's position is kept.
                boolean isPlaylistEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistEqual);

                if (shouldAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // If the playlist is refreshing, then automatically start
                // playing the first track if the service is inactive or if it's
                // tied to a different playlist.
                if (!refreshPending) {
                    return;
                }
                boolean isPlaylistEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean shouldAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistEqual);

                if (shouldAutoPlay) {
                    playTrack(0);
                }
            }
            // Reached only with both playlist and service present. Without the service,
            // refreshPending survives until onServiceConnected consumes it.
            refreshPending = false;
        }
    }

    /**
     * The saved preference comes first. loadRepeatMode yields null only when the preferences
     * object is null, in which case the playlist, then the service, then OFF is used.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * The local starts as SEQUENTIAL, and that value is what the method returns.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the enum name saved by setRepeatMode, with OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        // Read shared preferences
        SharedPreferences audioPrefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            result = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }


    /**
     * getPreferences uses a file private to this activity class. "listIndex" holds the first fully
     * visible row, and 0 is used when nothing is saved.
     */
    private void restoreScrollPosition() {
        // Restore the last saved list position.
        SharedPreferences playlistPrefs = getPreferences(MODE_PRIVATE);
        if (playlistPrefs != null) {
            int position = playlistPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row. NO_POSITION, for example with an empty list, is stored as
     * 0, so restoreScrollPosition never receives -1.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // Save the list position.
            SharedPreferences playlistPrefs = getPreferences(MODE_PRIVATE);
            if (playlistPrefs != null) {
                SharedPreferences.Editor editor = playlistPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and holds the same playlist as this screen.
     * Receivers and the prev and next buttons use it to choose between driving the service and
     * moving the local selection.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The view is looked up lazily and cached. onStop and playTrack null the cache so the next
     * call finds the view again. statusText is stored even when no view exists, so it is still
     * saved in the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle, for the elapsed-time view.
     */
    private void setTrackTitleTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the file at the
     * service's local path exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the banner again into the same content layout that onCreate filled.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the list, restores saved state, reads autoplay, then either starts a playlist load
     * or expansion, builds a fixed playlist from resources, or resumes watching an operation that
     * is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio564593_activity_title);

        // Set up the RecyclerView.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Only the list is shown here, so any rebind happens in onResume-driven flows and service
        // callbacks rather than in onCreate.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once per instance, and only while themeId still has its -1 default.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeColor(this);
        }

        // Get the saved state
        boolean isTaskRunning = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key must match the one written in onSaveInstanceState exactly, including its
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null pending item means a track-info lookup was in progress when the activity
            // was torn down.
            isTaskRunning = (pendingItem != null);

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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Do we need to automatically play a specific track index?
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // Were we opened by a notification?
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared before any load is started, so a stale pending refresh cannot trigger playback.
        refreshPending = false;

        // Finally, if we're not in the process of loading or expanding the
        // playlist, then attempt to load an existing playlist or expand a new
        // one.
        if (!Audio564593_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides, from the track type and file arrays, whether the playlist goes through the
            // playlist-manager service.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio564593_track_types,
                    R.array.Audio564593_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load an existing playlist.
                long maxAge;
                // maxAge 0 is passed while track info is shown or being fetched. Otherwise it is
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int before
                // widening to long.
                if (showingTrackInfo || isTaskRunning) {
                    // No need to refresh the playlist if the info dialog is
                    // open
                    // or being retrieved.
                    maxAge = 0;
                } else {
                    // Refresh once a day.
                    maxAge = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(maxAge);
            } else {
                // Load a fallback playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio564593/playlist_1";
                expander = expander.addTracks(this,
                        R.array.Audio564593_track_files,
                        R.array.Audio564593_track_titles,
                        R.array.Audio564593_track_descriptions,
                        R.array.Audio564593_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags. After recreation they come from the saved
            // bundle read above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio564593_track_types,
                        R.array.Audio564593_track_files);

                needRefreshAction = playlistExpandable;
            }

            // We are already in the process of loading or expanding the playlist
            // If we are currently in the process of expanding a playlist,
            // then restart the refresh animation. It will be stopped by a
            // call to broadcast receiver.
            if (Audio564593_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // Recorded for onPause, which uses a change of rotation to tell a configuration change
        // from the user leaving.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the same keys onCreate reads back. The pending item is stored only when present,
        // so its absence tells onCreate that no lookup was running.
        super.onSaveInstanceState(savedInstanceState);

        // Save the state
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value is saved.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

    /**
     * Builds the two managed dialogs: id 2 shows track info and id 3 is the lookup progress.
     * Because managed dialogs are cached, callers use removeDialog to force a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;

        switch (id) {
            case 2: {
                // Create our own view into which we can pour our player
                // description.
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so recreation does not reopen
                                // the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case 3: {
                // Indeterminate, because the lookup tasks report no progress.
                ProgressDialog progress = new ProgressDialog(Audio564593.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and forgets the item, so
                        // showTrackInfo is not run for it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For id 2 it fills the views from the trackInfo fields. For id 3 it
     * starts the lookup that matches the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Views are filled only while the flag says the dialog should be showing and the view
            // exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title is replaced by the "no title" string, so the title
                    // row is never blank.
                    String trackTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleView.setText(trackTitle);
                }

                View heading = null;
                View line = null;
                TextView track = null;

                // Each section below follows one rule: a non-empty field shows its heading,
                // divider and text, and an empty field hides all three with GONE so no gap is
                // left.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                track = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Display the artist info if it's non-empty.
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (track != null) {
                        track.setText(trackInfoArtist);
                        track.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (track != null) {
                        track.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                track = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // Display the album info if it's non-empty.
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (track != null) {
                        track.setText(trackInfoAlbum);
                        track.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (track != null) {
                        track.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                track = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // Display the year info if it's non-empty.
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (track != null) {
                        track.setText(trackInfoYear);
                        track.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (track != null) {
                        track.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                track = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // Display the Shoutcast info if it's non-empty.
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (track != null) {
                        track.setText(trackInfoShoutcast);
                        track.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (track != null) {
                        track.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                track = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // Display the description info if it's non-empty.
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (track != null) {
                        track.setText(trackInfoDescription);
                        track.setVisibility(View.VISIBLE);

                        // Also ensure that we scroll to the current location
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (track != null) {
                        track.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A null pending item means there is nothing to look up, handled by the final else,
            // which closes the dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Get info from net stream.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        // The listener is bound to this activity and the item, so the network
                        // result comes back with its item attached.
                        Downloader.DownloadListener listener = new Audio564593TrackDownloadListener(this, item);

                        StreamInfoTask streamInfo = new StreamInfoTask(listener);
                        infoTask = streamInfo;

                        String trackLocation = item.uri;
                        streamInfo.execute(trackLocation);
                    } else {
                        DownloadResult result = DownloadResult.empty();
                        showTrackInfo(item, result);
                    }
                } else {
                    // Get info from local file.
                    pendingItem = item;

                    TrackInfoCallback listener = new Audio564593TrackInfoLoadedCallback(this, item);

                    // Assets are opened by path relative to the playlist folder. For example,
                    // folder "sounds" and uri "a.mp3" open "sounds/a.mp3", while an empty folder
                    // leaves the uri as it is.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
                        infoTask = assetInfoTask;
                        try {
                            String trackLocation = item.uri;
                            String rootFolder = playlist.folder;
                            if (rootFolder != null && !"".equals(rootFolder)) {
                                trackLocation = rootFolder + "/" + trackLocation;
                            }
                            // openFd throws IOException for a missing asset or one that cannot be
                            // opened as a file descriptor. The catch then resets the lookup state.
                            assetInfoTask.execute(getAssets().openFd(trackLocation));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            // removeDialog is posted instead of called directly, because this runs
                            // inside the dialog's own prepare step.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }

                        }
                    } else {
                        // Get info from stream or local file.
                        StreamTrackInfoTask streamInfoTask = new StreamTrackInfoTask(listener);
                        infoTask = streamInfoTask;

                        String trackLocation = item.uri;
                        streamInfoTask.execute(trackLocation);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on return to the screen. The saved status
        // decides between rebuilding and reloading with a one-day age limit.
        if (playlistExpandable) {
            long maxAge;

            AdManager.refresh();

            PlaylistStatus status = Audio564593_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // The EXPANDED status leads to a new expansion.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // When enabled, sharing becomes an always-visible toolbar icon. Otherwise the item is
        // taken out of the menu.
        if (showShareAction) {
            // Configure the menu item to be displayed as an action.
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for manager-backed playlists. A refresh requested before
        // the menu existed starts its animation now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Event Handling for Individual menu item selected Identify single menu
     * item by it's id
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handled choices set result to true. Anything left false is passed to the base class at
        // the end.
        boolean result = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can return the
                // user to the same row when the new playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio564593");
                result = true;
                break;

            // Both shuffle choices leave result false, so the base class's handler gets the
            // selection.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                result = false;
            }
            break;

            // Repeat choices apply only when a playlist exists. With no prompt, setRepeatMode
            // changes the mode without a toast.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            }
            break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;

            // The share text comes from the first available source: the service's now-playing text
            // plus the URI for remote items, then the playlist's current item, and finally the
            // theme name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder "no track" text is not shared as if it were a title.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    // For remote items, append the item's URI.
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Get the currently selected item in the playlist.
                    AudioItem item = playlist.getCurrentItem();
                    shareText = describeItem(item);
                }

                // If there is nothing to describe, then fall back to a default text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ThemeHelper.getThemeName(this, themeId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            }
            result = true;
            break;

            // The stop request goes to the service as an intent of its own stop action.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio564593.this,
                            audioService.getClass()));
                }
            }
            result = true;
            break;

            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current repeat mode. OFF, and any mode without a
        // case, keeps the default repeat_mode_off id.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(menuId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each entry's group id stands for the action (1 ringtone, 2 notification, 3 alarm, 4 share)
     * and its item id holds the list position. onContextItemSelected decodes both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listPosition) {
        if (playlist != null && playlist.isValidIndex(listPosition)) {
            AudioItem item = playlist.getItem(listPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that report telephony, the same check
            // setItemAsSound makes.
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(
                        1,
                        listPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone
                );
            }
            if (showNotificationMenu) {
                menu.add(
                        2,
                        listPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound
                );
            }
            if (showAlarmMenu) {
                menu.add(
                        3,
                        listPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound
                );
            }
            if (showShareMenu) {
                menu.add(4, listPosition, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Callback for the items of the track context menu.
     *
     * @return true if the selection was consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id carries the list position and the group id selects the action. Cases that
        // need the service build an intent, which is started once after the switch. Play actions
        // are logged to analytics.
        boolean result = false;
        Intent intent = null;
        boolean trackPlayed = false;

        // An item id of -1 carries no track position and goes straight to the base class.
        int listPosition = menuItem.getItemId();
        if (listPosition != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 start the permission chain for the matching sound type. Without
                // write-settings access the chain starts at the settings step, and otherwise at
                // the storage step.
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, listPosition);
                        } else {
                            requestWriteSettings(1, listPosition);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, listPosition);
                        } else {
                            requestWriteSettings(2, listPosition);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, listPosition);
                        } else {
                            requestWriteSettings(3, listPosition);
                        }
                    }
                    break;

                // Shares the long-pressed row's description. The toasts tell a missing item apart
                // from a missing playlist.
                case 4:
                    if (showShareMenu) {
                        Intent shareIntent = null;
                        AudioItem item = null;
                        if (playlist != null) {
                            item = playlist.getItem(listPosition);
                        }

                        if (item != null) {
                            String shareText = describeItem(item);

                            // If there is nothing to describe, then fall back
                            // to a default text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ThemeHelper.getThemeName(this, themeId));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else if (playlist != null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Opens the progress dialog. Its onPrepareDialog starts the lookup for this
                // pending item.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(listPosition);
                        if (item != null) {
                            pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;

                // Both group ids play the row and count it as a play for analytics.
                case 14:
                case 15:
                    playTrack(listPosition);
                    trackPlayed = true;
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing. A long-press on any other row does nothing.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(listPosition);
                        if (isPlaying) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null,
                                    Audio564593.this, audioService.getClass());
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(listPosition);
                        if (isPlaying) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null,
                                    Audio564593.this, audioService.getClass());
                        }
                    }
                    break;

                // Downloads cacheable, non-live items. Without a connected cache service, an
                // intent is built that starts the service with the URI and autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(listPosition);
                        if (item != null && item.isCacheable()) {
                            if (!item.type.isLiveStream()) {
                                if (cacheService == null) {
                                    intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                            item.uri);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY",
                                            false);
                                } else {
                                    cacheService.download(item.uri);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs a connected cache service, because no intent fallback is built
                // here.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(listPosition);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Deletes the cached copy, directly through the service or, when it is not
                // connected, through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(listPosition);
                        if (item != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                        item.uri);
                            } else {
                                cacheService.deleteCache(item.uri);
                            }
                        }
                    }
                    break;

                // Download then play. A PendingIntent for the audio service's PLAY action,
                // carrying the index, player type, playlist id and a nested load intent for the
                // playlist file, is given to the cache service to fire after the download.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(listPosition);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Wait for a successful download, and set the
                            // autoplay item.
                            int requestCode = IdGenerator.nextId();

                            Playlist playlistForDownload = playlist;

                            String itemTitle = item.title;

                            Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null,
                                    this, AudioService.class);

                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", listPosition);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (playlistForDownload != null) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlistForDownload.id);
                            }

                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio564593_PlaylistManager.getPreferencesPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", itemTitle);
                            }

                            Intent loadIntent = Audio564593_PlaylistManager.createLoadIntent(Audio564593.this, "Audio564593_playlist.json");

                            // The nested load intent lets the audio service reload this playlist
                            // from its JSON file if it no longer holds it when the download
                            // finishes.
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playIntent,
                                    0
                            );

                            // A connected service takes the download directly. Otherwise the
                            // DOWNLOAD intent carries the autoplay flag and PendingIntent, and is
                            // started after the switch.
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, autoplayIntent);
                                } else {
                                    // Start the cache service without waiting for
                                    // it to connect.
                                    intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI",
                                            item.uri);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoplayIntent);
                                }
                                trackPlayed = true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Rewinds the row. For the current track the player also seeks to 0. Either way
                // the stored cache progress for that URI is reset and the list is redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean stopCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(listPosition);
                        if (stopCurrent) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String from = playlist.getUri(listPosition);

                                cacheService.setCacheProgress(from, 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (cacheService != null) {
                            String from = playlist.getUri(listPosition);

                            cacheService.setCacheProgress(from, 0);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Unknown groups return here, skipping the intent start and the analytics below.
                default:
                    return super.onContextItemSelected(menuItem);
            }

            if (intent != null) {
                startService(intent);
            }

            if (trackPlayed) {
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio564593");
            }

            result = true;
        } else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * Negative positions, which the adapter can report for rows without a position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // Play the selected track.
        playTrack(position);

        String event = getEventName();
        String action = getActivityTitleForAnalytics();
        String label = "Audio564593";

        Analytics.logEvent("Soundboard", "Play", label);
    }

    /**
     * Marks the position as current on the playlist, then looks the item up through the adapter.
     * It needs recyclerView, which onCreate sets. Playback starts only when the service is
     * connected and the item exists. If the binding has dropped, the play intent is reused to bind
     * again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // Start playing the new track.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio564593.this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    @Override
    public void onClick(View button) {
        if (button != null) {
            int buttonId = button.getId();

            if (buttonId == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before play, so the index below refers to
                    // its tracks.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio564593.this, audioService.getClass());
                    // Plays the playlist's current index. Index 0 is used when there is no
                    // playlist.
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex()
                                    : 0));
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    String event = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    String label = "Audio564593";

                    Analytics.logEvent("Soundboard", "Play", label);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio564593.this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio564593.this, audioService.getClass());
                    startService(intent);
                }
            } else if (buttonId == R.id.prev) {
                // If the playlist is playing, then we go to the previous track
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio564593.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Otherwise, we just move the selection up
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
            } else if (buttonId == R.id.next) {
                // If the playlist is playing, then we go to the next track
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio564593.this, audioService.getClass());
                    startService(intent);
                } else {
                    // Otherwise, we just move the selection down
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
            } else if (buttonId == R.id.indicator_shuffle) {
                // The shuffle mode is computed but not applied.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String prompt = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    prompt = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    prompt = getString(R.string.audio_shuffle_is_off);
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Set the repeat indicator
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String prompt = null;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        prompt = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        prompt = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        prompt = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }

                setRepeatMode(repeatMode, prompt);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops playback when the screen is paused without a rotation change. Example: created at
     * rotation 0 and paused at rotation 1 leaves playback running, while pausing at rotation 0
     * stops it.
     */
    @Override
    public void onPause() {
        super.onPause();

        // If we were playing music and we minimize
        if (audioService != null && audioService.isPlaying()) {
            boolean stop = false;

            // If we're not switching from portrait to landscape, then stop
            // playback.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            if (display != null) {
                stop = (
                        initialRotation == display.getRotation()
                );
            }

            if (stop) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio564593.this, audioService.getClass());
                startService(intent);
            }
        }
        // Saved on every pause, so a later refreshList or recreation returns to the same row.
        saveScrollPosition();

        // The flag is reset here, so only a retain call that follows this pause counts as a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * The platform calls this while tearing the activity down for a configuration change. The flag
     * keeps onUserLeaveHint and onDestroy from stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the user leaves the activity. If audio is playing and the
     * activity is not being recreated, then we stop playing it.
     */
    @Override
    protected void onUserLeaveHint() {
        // Leaving through Home or a similar action stops playback, unless the activity is being
        // rebuilt.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                    Audio564593.this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start up the service so that we can bind to it.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null,
                    Audio564593.this, SoundboardService.class);

            audioIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create an intent filter to listen to the broadcast intents that we're interested in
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
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart: saves a manager-backed playlist unless the manager is already saving or
     * expanding, cancels cache work, unbinds, and removes the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist when we are stopping.
        if (playlistExpandable && !Audio564593_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, so the next updates look them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Stops playback unless the activity is being rebuilt, cancels any track-info lookup, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        // If we still have the service active, then stop it only if we are not
        // flipping
        // between orientations and playback is not enabled.
        if ( audioService != null
                && !retainingInstance
                && audioService.isPlaying()
                ) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                    Audio564593.this, audioService.getClass());
            startService(intent);

        }

        // Stop the pending info task
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;

        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Expands the refresh item's action view as the animation. Without the item yet, the request
     * is remembered in progressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }

    }

    /**
     * Also clears any deferred request, so a later menu build does not start the animation.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist, with the age limit passed through. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.action.LOAD", null, this,
                Audio564593_PlaylistManager.class);

        // Try to load the existing playlist.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio564593_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.action.SAVE", null, this,
                Audio564593_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio564593_playlist.json");
        // The playlist reaches the manager through its static slot, which must be filled before
        // the service starts.
        Audio564593_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchDarkerColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI counts as not new, so no
     * network lookup is made for it.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Can be called from background listeners. It clears the lookup state at once and does the UI
     * work on the handler's thread: closing the progress dialog, filling the fields and showing
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;

        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String separator = ", ";

                    removeDialog(3);

                    String errorMessage = null;
                    // An empty result, checked by identity with DownloadResult.empty(), or null
                    // uses the item's own title and leaves the status text empty.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        errorMessage = "";
                    } else {
                        // With a real result the sections are separated by the system line
                        // separator. A non-empty song title is added under the item title after a
                        // blank line.
                        separator = System.getProperty("line.separator");

                        trackInfoTitle = result.getSongTitle();
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = item.title + separator + separator + trackInfoTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the status block: online when status is non-zero and offline when
                        // it is zero, then current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        errorMessage = (result.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        errorMessage += separator;
                        errorMessage += getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        errorMessage += separator;
                        errorMessage += getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        errorMessage += separator;
                        errorMessage += getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        errorMessage += separator;
                        errorMessage += getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }

                    trackInfoShoutcast = errorMessage;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }

    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist already matches the screen's, it is kept as it is
                // and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // Make sure that the current song is selected
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise the track is searched for in the new list.
                    if (servicePosition == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePosition),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // If there is a current track, then
                            // attempt to use it
                            // as the new current track.
                            servicePosition = loadedPlaylist.indexOf(currentItem);
                            if (servicePosition == -1) {
                                servicePosition = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }

                    // An index of -1, when the track is not found, leaves the loaded playlist's
                    // own current index unchanged.
                    if (loadedPlaylist.isValidIndex(servicePosition)) {
                        loadedPlaylist.setCurrentIndex(servicePosition);
                    }
                }

                // Copying the playback state keeps the new list from showing the track as stopped
                // while it plays.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Handles playback broadcasts, but only while the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only attempt to update the UI if we're running the active playlist.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                // The state and player type are read but not used. Any state change just redraws
                // the rows.
                int playerType = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar's maximum is reset from the service's duration on each update, so a
                // track change rescales it.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setTrackTitleTime(time);
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // Error messages replace the status text, and so are also saved with the instance
                // state.
                String message = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to update.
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
     * Reacts to the playlist manager's results: loaded and expanded playlists are installed, a
     * missing saved playlist triggers an expansion, and expansion errors stop the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean stopIfIncomplete = false;
                if (audioService != null) {
                    // True when the service has no playlist or holds this one. The new playlist is
                    // then also set on the service after the sync.
                    boolean isPlaying = (audioService.getPlaylist() == null)
                            || (audioService.getPlaylist().isSamePlaylist(playlist));

                    stopIfIncomplete = isPlaying;
                }

                // The repeat and shuffle modes in use are carried over onto the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio564593_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy the loaded playlist to the service.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // A loaded playlist is saved straight back, so the manager's saved status
                    // stays current.
                    savePlaylist();

                    if (stopIfIncomplete) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If there's no playlist to load, then expand it

                expandPlaylist();

            } else if ("com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean stopIfIncomplete = false;
                if (audioService != null) {
                    boolean isPlaying = (audioService.getPlaylist() == null)
                            || (audioService.getPlaylist().isSamePlaylist(playlist));

                    stopIfIncomplete = isPlaying;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio564593_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copy the loaded playlist to the service.
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (stopIfIncomplete) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                }

                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dranenix.voicesofmlbb.Audio564593.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Background pass that brings the cache entries in line with the files on disk and with what
     * the service is playing. It reads everything through its activity field, which must be set
     * before execute. onPostExecute redraws the list when any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio564593 activity;

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // doInBackground always returns a Boolean, so the unboxing here cannot meet null.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            // Needs both the playlist and the cache service. Without them no entry is touched and
            // false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem cachingItem = null;
                    // When another playlist is playing, an empty item is used as the playing item,
                    // so no row matches it.
                    if (isPlaylistPlaying) {
                        cachingItem = activity.audioService.getCurrentItem();
                    } else {
                        cachingItem = AudioItem.empty();
                    }

                    int maxTrack = activity.playlist.size();
                    for (int i = 0; i < maxTrack && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackLocation = item.uri;
                            boolean isCachingItem = (item.isSameAs(cachingItem));
                            if (activity.cacheService.isInCache(trackLocation)) {
                                CacheItem entry = activity.cacheService.getCacheItem(trackLocation);
                                // An entry marked downloaded is unmarked when caching is off or
                                // its file is gone.
                                if (entry.downloaded) {
                                    boolean validCache = keepCached
                                            && activity.cacheFileExists(entry.fileName);
                                    if (!validCache) {
                                        activity.cacheService.markDownloaded(trackLocation, false);
                                        updated = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCache = keepCached
                                            && activity.cacheFileExists(entry.fileName);
                                    if (validCache) {
                                        activity.cacheService.markDownloaded(trackLocation, true);
                                    } else {
                                        activity.cacheService.setCacheStatus(
                                                trackLocation,
                                                CacheItem.CacheState.NONE
                                        );
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = entry.state;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading. Entries still marked PLAYING or STREAMING that are
                                // no longer the playing item become STOPPED.
                                if (downloadQueued &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying
                                        || !isCachingItem)) {
                                    // Items that are no longer playing are marked as stopped.
                                    activity.cacheService.setCacheStatus(
                                            trackLocation,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }

                            }

                            // The playing row's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. Any other service state leaves it
                            // as it is.
                            if (isPlaylistPlaying && isCachingItem) {
                                CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying()) {
                                    cacheState = (activity.audioService.isStreaming())
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setCacheStatus(trackLocation, cacheState);
                                updated = true;
                            }

                        }
                    }
                } else {
                    // Without a playback service, only the downloaded flags are checked against
                    // the files, with the same rules as the branch above.
                    int maxTrack = activity.playlist.size();
                    for (int i = 0; i < maxTrack && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackLocation = item.uri;
                            if (activity.cacheService.isInCache(trackLocation)) {
                                CacheItem entry = activity.cacheService.getCacheItem(trackLocation);
                                if (entry.downloaded) {
                                    if (keepCached && activity.cacheFileExists(entry.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.markDownloaded(trackLocation, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cacheFileExists(entry.fileName)) {
                                        activity.cacheService.markDownloaded(trackLocation, true);
                                    } else {
                                        activity.cacheService.setCacheStatus(
                                                trackLocation,
                                                CacheItem.CacheState.NONE
                                        );
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return updated;
        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        infoTask = null;
        pendingItem = null;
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
