/*
 * Runs a soundboard screen: it lists a playlist of audio tracks in a RecyclerView, binds to a
 * playback service and drives it with play, pause, stop, previous and next intents, and updates
 * rows, seek bar and status from the local broadcasts that service sends. The playlist comes
 * straight from string-array resources or, when Playlist.isExpandable says so, from
 * Audio453864_PlaylistManager. That manager is asked by intent to load, expand or save, answers
 * with broadcasts, and passes the playlist object through its static setLoadedPlaylist and
 * getLoadedPlaylist. A context menu can set a track as ringtone, notification or alarm sound after
 * a WRITE_SETTINGS screen and a storage permission request. It can also share a track, cache or
 * delete it, or show its tags and stream metadata in a managed dialog. Playback is stopped when
 * the screen is paused, left or destroyed, except across a rotation or configuration change, and
 * the repeat mode and list scroll position are kept in shared preferences.
 */
package com.dranenix.voicesofmlbb;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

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
import android.content.res.AssetManager;
import android.graphics.Color;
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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter rows call back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio453864 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; the control paths check
     * it for null because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * When null, cache actions fall back to sending intents that start AudioCacheService instead
     * of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so the null test keeps a receiver from being registered
     * twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and dropped in onStop; its background loop checks isCancelled before each item.
     */
    private CacheSyncTask cacheTask;
    /**
     * The list shown in the RecyclerView. It is replaced when the playlist manager broadcasts a
     * loaded or expanded playlist, or by the service's own object when both are the same playlist.
     */
    private Playlist playlist;
    private PlaylistHolder playlistState;
    /**
     * Looked up lazily by showStatus and nulled in playTrack and onStop, so the next status write
     * finds the view again.
     */
    private TextView titleView;
    /**
     * Last status line shown; saved in the instance state and redisplayed by onCreate.
     */
    private String statusText;
    /**
     * Found lazily by the position updaters, since the layout may not contain it.
     */
    private TextView currentTimeView;
    private View trackInfoView;
    private SeekBar seekBar;

    /**
     * Track info dialog state. These fields feed onPrepareDialog for dialog 2 and are saved and
     * restored across recreation, so the dialog can be rebuilt with the same text and scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched behind progress dialog 3. It is non-null while a fetch is
     * pending and is cleared when the info is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back without a song title; isNewHtml
     * compares against it. Saved in the instance state under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Null until onCreateOptionsMenu finds the refresh action, and kept null when that action is
     * removed from the menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when the playlist goes through the playlist manager; it gates loading in onCreate and
     * onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Auto play of the first track, honoured once by refreshList or onServiceConnected and then
     * cleared.
     */
    private boolean autoPlayFirst;
    private int toolbarColor;
    /**
     * White means not yet resolved; onCreate replaces it with the theme colour, which the share
     * fallback passes to ThemeHelper.getThemeName.
     */
    int accentColor = Color.WHITE;
    /**
     * True while the track info dialog is meant to be visible; both close paths of dialog 2 clear
     * it.
     */
    boolean showingTrackInfo;

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and track index, carried across the
     * asynchronous WRITE_SETTINGS and storage permission steps; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set when a refresh spinner was asked for before the menu existed; onCreateOptionsMenu starts
     * it then.
     */
    private boolean startProgressWhenReady;
    private boolean cacheBound;
    /**
     * Decides whether the refresh action stays in the options menu; saved across recreation.
     */
    private boolean needRefreshAction;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private int unsetColorPrimary = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as
     * soon as onStart calls bindService, so onStart does not bind again while a connection is
     * pending.
     */
    private boolean serviceBound = false;
    private int unsetColorSecondary = 0xDFFFFFFF;
    private boolean serviceBindRequested = false;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = false;
    private boolean showShareAction = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls when the activity
     * is torn down for a configuration change, and cleared in onPause; onDestroy and
     * onUserLeaveHint skip stopping playback while it is true.
     */
    private boolean configRetained;
    private boolean blinkState = false;
    /**
     * Bound to the main thread's looper because the activity is constructed there; runnables
     * posted from download callbacks therefore touch dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate, compared in onPause to tell a rotation
     * from a real pause.
     */
    private int startRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1; consumed once by whichever
     * of refreshList or onServiceConnected can play it first.
     */
    private int autoPlayTrack = -1;

    private static boolean sHasPendingAction = true;
    private static AndromoActivity.ParentChecker parentChecker = new ParentChecker();

    // Toggles the visibility of the current time view
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips both the view and the flag, so successive runs alternate shown and
            // hidden; when the view is missing the flag is left unchanged.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Builds share text for one item: the title, then a parenthesised list of only the non-empty
     * artist, album and year, then the uri for remote items, all wrapped in the listening_to
     * string. For example title Hi, artist A, no album and year 2000 gives Hi (A, 2000). A missing
     * title falls back to the bare uri, and a null item leaves an empty string inside the wrapper.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo = "";

        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesis opens only when at least one part exists, and commas go only
                // between present parts, so neither empty brackets nor a leading comma appear.
                if (haveArtist || haveAlbum || haveYear) {
                    text = text + " (";
                    if (haveArtist) {
                        text = text + artist;
                        if (haveAlbum) {
                            text = text + ", " + album;
                        }
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveAlbum) {
                        text = text + album;
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }

                // Remote items get their uri appended after a space; the space is skipped if the
                // text is empty.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                trackInfo = text;
            } else {
                // With no title the uri alone is used; if that is empty too, trackInfo stays
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        String message = getString(R.string.listening_to, trackInfo);

        return message;
    }

    /**
     * Copies the service position into the seek bar and the time label and reposts itself on the
     * seek bar every 1000 ms while the service is playing; once playback stops, the chain ends
     * after one final update.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.format(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(positionText);
                    }
                }
                else {
                    // A position of -1 is still passed to setProgress; only the label is reset to
                    // 0:00.
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Runs the ringtone, notification or alarm action once WRITE_EXTERNAL_STORAGE is granted,
     * mapping request codes 1, 2 and 3 to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Without
     * the grant it stores the code and track index in the pending fields, then shows a rationale
     * dialog or asks directly. onRequestPermissionsResult later reads pendingTrackIndex to finish
     * the job.
     */
    private void startSaveWithPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks the system only on OK; the negative button or dismissing
            // the dialog drops the pending request instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes the stored pendingRequestCode, so
                                        // onRequestPermissionsResult receives the same 1, 2 or 3
                                        // code.
                                        ActivityCompat.requestPermissions(Audio453864.this, new String[] { WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex  = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex  = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            // Returns before the reset below, so the pending fields survive until the permission
            // answer arrives.
            return;
        }
        else {  // We have permission
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
        }

        // Clears the pending request after the action ran directly; an unknown code also ends here
        // without doing anything.
        pendingRequestCode = -1;
        pendingTrackIndex  = -1;
    }

    /**
     * Asks the playlist manager service to load the saved Audio453864_playlist.json with an age
     * limit in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.action.LOAD",
                null, this, Audio453864_PlaylistManager.class);
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio453864_playlist.json");
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Turns a stream metadata result into track info dialog content. It clears the task fields at
     * once, then posts the rest to handler, where progress dialog 3 is removed and dialog 2 is
     * shown.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    String newline = System.getProperty("line.separator");
                    // For a usable result, the title gets the current song after a blank line,
                    // e.g. Station, two line separators, then Song. The shoutcast text lists
                    // status, current and unique listeners, peak, maximum and bitrate, one per
                    // line; status 0 reads as offline and any other value as online. The
                    // comparison with DownloadResult.empty() is by reference.
                    if (result != null && result != DownloadResult.empty()) {
                        trackTitle = result.getSongTitle().length() > 0
                                ? item.title + newline + newline + result.getSongTitle()
                                : item.title;
                        shoutcast = new StringBuilder()
                                .append(getString(result.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(newline)
                                .append(getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners)).append(newline)
                                .append(getString(R.string.metadata_peak_listeners,
                                        result.peakListeners)).append(newline)
                                .append(getString(R.string.metadata_max_listeners,
                                        result.maxListeners)).append(newline)
                                .append(getString(R.string.metadata_bitrate,
                                        result.bitrate)).toString();
                    }
                    else {
                        // Without metadata only the item's own title is shown and the shoutcast
                        // section stays empty.
                        trackTitle = item.title;
                        shoutcast = "";
                    }
                    trackShoutcast = shoutcast;
                    // Tag fields are blanked so values left from an earlier track do not appear in
                    // this dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // New content starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist and persists its enum name under
     * REPEAT_MODE in the SoundBoardActivity preferences, where getRepeatMode reads it back. A null
     * or empty message shows no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a getRepeatMode call right after this sees the
                // new mode.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast instance is reused, so rapid taps replace its text instead of queueing
                // separate toasts.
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
     * Shows an OK/Cancel alert whose two buttons share one listener, which tells them apart by the
     * which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE); cancelListener covers the back key and
     * outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog
                .Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Returns false for null and for the uri recorded in lastBadHtml, so onPrepareDialog shows
     * that stream's info without fetching it again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then on OK opens the system WRITE_SETTINGS screen for this
     * package with request code 50. onActivityResult re-checks canWriteSettings and continues into
     * startSaveWithPermission; declining or cancelling clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex  = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex  = -1;
                    }
                });
    }

    /**
     * Records the status so it survives recreation, then writes it to the track title view, found
     * lazily; if the layout has no such view only the field changes.
     */
    private void showStatus(String status) {
        statusText = status;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
         if (titleView != null) {
             titleView.setText(status);
         }
    }

    /**
     * Selects position in the local playlist, hands that playlist to the service and sends a play
     * intent with the index. The item is read from the adapter, so nothing plays until refreshList
     * has installed one or while audioService is null; recyclerView must already exist.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Dropped so the next showStatus looks the view up again.
            titleView = null;

            // Binds with the same play intent when no connection has been established yet;
            // onServiceConnected then runs the pending auto play logic.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a loaded playlist, a valid item, that it is not
     * a live stream, and for ringtones that the device has telephony; each failure toasts and
     * stops. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int which) {
        boolean haveStorage = isExternalStorageMounted();

        if (haveStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(which)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!isPhoneAvailable() && which == RingtoneManager.TYPE_RINGTONE) {
                        // Only ringtones need a phone radio; notification and alarm sounds are
                        // allowed on devices without one.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringerIntent = new Intent(this, SetRingtoneService.class);

                    ringerIntent .putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                    ringerIntent .putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringerIntent .putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", which);

                    startService(ringerIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(which)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its localized name for messages. Any other type throws
     * IllegalArgumentException, and every caller here passes one of the three constants.
     */
    private String soundTypeName(int which) {
        int stringId;
        switch (which) {
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
        }

        return getString(stringId);
    }

    /**
     * Lower-cases the fixed prefix, giving soundboard_event.
     */
    private static String analyticsEventName() {
        return ("Soundboard".toLowerCase() + "_event");
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();

        Analytics.logEvent("Soundboard", "Play", "Audio453864");
    }

    /**
     * True when the service holds this screen's playlist, compared with isSamePlaylist rather than
     * by reference; false while either one is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go to the service as intents
     * and are ignored while audioService is null; play resends the local current index, or 0
     * without a playlist.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

                    startService(playIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    Analytics.logEvent("Soundboard", "Play", "Audio453864");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // Don't advance the playlist index unless the current playlist is the service playlist
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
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
            else if (id == R.id.next) {
                // Don't advance the playlist index unless the current playlist is the service playlist
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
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
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, persisting the
                // choice and toasting it.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards, and shows the refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio453864_PlaylistManager.class);

        // Before the request goes out, the manager's shared slot is seeded with a playlist
        // carrying this screen's id, manual source, current shuffle and repeat modes and class
        // name.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Audio453864/playlist_50";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio453864_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453864_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453864_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453864_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453864_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio453864_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Puts the current playlist into the RecyclerView, creating the adapter on first use, then
     * restores the saved scroll position. With the service bound it then honours one pending auto
     * play: a launch index in autoPlayTrack, else the first track when autoPlayFirst is set.
     * Either one starts only when the service is stopped, or paused on a different playlist, so a
     * track playing now keeps playing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio453864));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: autoPlayTrack 3 with the service stopped plays track 3, and with the
                // service playing anything nothing starts; either way autoPlayTrack returns to -1,
                // so the launch request is used once.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // No auto play pending, so autoPlayFirst is left as it is.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Prefers the stored preference, which defaults to OFF. The playlist's mode, then the
     * service's, then OFF are consulted only when loadRepeatModePref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();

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
     * Supplies the shuffle mode copied into each playlist this screen builds, expands or receives.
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
     * Reads the REPEAT_MODE name written by setRepeatMode, using OFF when absent; a stored string
     * that is not a RepeatMode name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        // Restore preferences
        SharedPreferences settings = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        Playlist.RepeatMode repeatMode = null;

        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Scrolls to the index saved under listIndex in this activity's private preferences, or to 0
     * when none was saved; refreshList calls it after every adapter update so a reload keeps the
     * user's place.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row under listIndex; called from onPause and before a manual
     * refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Top list item -- some will be partially hidden
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back for an empty list or when no row fits entirely; 0 is stored
            // then.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Handles the per-track actions of the row context menu; an id of -1 or an unknown group goes
     * to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        // Recover the playlist track number we stored in the menu item's ID,
        // and the menu item type we stored as the group ID

        int contextTrack = item.getItemId();
        int group = item.getGroupId();

        if (contextTrack == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups: 1 to 3 set sounds, 4 shares, 6 shows info, 12 downloads to the cache and 11
        // downloads then plays, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18
        // resets progress and 19 deletes the cached copy.
        switch (group) {
            case 1:
                if (showRingtoneOption) {
                    // Sound actions need WRITE_SETTINGS first (granted automatically below API
                    // 23), then the storage permission inside startSaveWithPermission.
                    if (canWriteSettings()) {
                        startSaveWithPermission(1, contextTrack);
                    }
                    else {
                        requestWriteSettingsPermission(1, contextTrack);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(2, contextTrack);
                    }
                    else {
                        requestWriteSettingsPermission(2, contextTrack);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        startSaveWithPermission(3, contextTrack);
                    }
                    else {
                        requestWriteSettingsPermission(3, contextTrack);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(contextTrack);
                        if (item1 != null) {
                            String fileInfo = describeTrack(item1);
                            if (fileInfo.length() == 0) {
                                fileInfo = getString(R.string.listening_to,
                                        ThemeHelper.getThemeName(this, accentColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, fileInfo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(contextTrack);
                    if (item1 != null) {
                        // Stored before showDialog(3), whose onPrepareDialog reads it to start the
                        // fetch.
                        pendingTrackItem = item1;
                        showDialog(3);
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(contextTrack);

                    // Only cacheable, non-live items are downloaded; the request goes straight to
                    // the bound cache service or, when none is bound, through an intent that
                    // starts it with AUTOPLAY false.
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent getIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            getIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item1.uri);
                            getIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(getIntent);
                        }
                        else {
                            audioCacheService.download(item1.uri);
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(contextTrack);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {

                        // Builds a deferred play request for after the download: a play intent
                        // with the track index, player type 1, playlist id, title and the
                        // manager's action prefix, plus the manager's load intent for
                        // Audio453864_playlist.json as a PendingIntent. Fresh IdGenerator request
                        // codes keep these PendingIntents apart, since PendingIntents with equal
                        // intents and the same request code are shared.
                        int requestCode = IdGenerator.nextId();
                        Playlist downPlayList = this.playlist;
                        String title = item1.title;
                        Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", contextTrack);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

                        if (downPlayList != null) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", downPlayList.id);
                        }
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio453864_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio453864_PlaylistManager.createLoadIntent(this,
                                "Audio453864_playlist.json");

                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        // The cache service gets this PendingIntent either by direct call or in
                        // the DOWNLOAD intent with AUTOPLAY true; if it could not be created an
                        // error is toasted instead.
                        PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (intent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item1.uri, false, true, intent);
                            } else {
                                Intent getIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                getIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item1.uri);
                                getIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                getIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", intent);
                                startService(getIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio453864");
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            case 13:
                // Cancelling needs a bound cache service; without one this action does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(contextTrack);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(contextTrack);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio453864");
                break;
            case 16:
                // Pause and stop apply only when the chosen row is the service's current track in
                // this same playlist.
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextTrack))) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextTrack))) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Resetting the current track seeks playback to 0 and clears its cache progress;
                // for any other track only the cache progress is cleared, which needs a bound
                // cache service. Rows redraw only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(contextTrack)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(contextTrack), 0);
                        }
                        reset = true;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(contextTrack), 0);
                            reset = true;
                        }
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(contextTrack);
                    if (item1 != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCache(item1.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Each listed group reports true, including those whose option flag was off, so the
        // superclass does not see the item.
        return true;
    }

    /**
     * Stops playback unless this destruction is for a configuration change, cancels any track info
     * fetch and drops references before the superclass tears down.
     */
    public void onDestroy() {
        if (audioService != null && !configRetained && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService  = null;

        super.onDestroy();
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio453864_activity_title));
    }

    /**
     * Called when the user leaves the screen, for example with the Home key; playback stops unless
     * a configuration change is under way.
     */
    protected void onUserLeaveHint() {
        if (audioService != null && !configRetained && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
    }

    /**
     * Sets up the list, restores track info dialog and status state, and reads the launch auto
     * play index. It then obtains the playlist: through the playlist manager when it is
     * expandable, built directly from the resource arrays otherwise, or left to the manager's
     * broadcasts when a load or expansion is already running.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager  = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        // Handles toolbar setup and navigation drawer
        setToolbarTitle(R.string.Audio453864_activity_title);

        // Create the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Replaced only while it still holds its White default.
        if (accentColor == Color.WHITE) {
            accentColor = ThemeHelper.getThemeColor(this);
        }

        // Becomes true when the saved state held an item whose info was being fetched.
        boolean haveTrackDialog = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                haveTrackDialog = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatus(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // No first-track auto play from a launch; only an AutoPlayTrack index starts a track.
        autoPlayFirst = false;

        if (!Audio453864_PlaylistManager.isLoadingOrExpanding(this)) {
            // Defer to startup after loading / expanding if we're loading or expanding
            // If we're not, then check if the playlist is expandable and if it was expanded

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio453864_track_types,
                    R.array.Audio453864_track_files);

            // Don't download if we're already showing track info
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 when a track info dialog is shown or pending, else 86400000 ms, which is 24
                // hours (24 x 60 x 60 x 1000).
                long maxAge = showingTrackInfo | haveTrackDialog
                        ? 0                             // already showing track info
                        : 86400000L;

                loadPlaylistWithMaxAge(maxAge);
            }
            else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the stored repeat and shuffle modes, so refreshList can show them at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio453864/playlist_50";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Audio453864_track_files,
                        R.array.Audio453864_track_titles,
                        R.array.Audio453864_track_descriptions,
                        R.array.Audio453864_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();

                playlist = trackBuilder.build();

                refreshList();
            }
        }
        else {
            // We're either loading or expanding now. If we just launched, then
            // find out if we'll need a refresh action when finished.

            if (savedInstanceState == null) {
                // Only on a fresh launch; after recreation both flags came from the saved state.
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this,
                                R.array.Audio453864_track_types,
                                R.array.Audio453864_track_files);
            }

            // Shows the spinner again, or defers it through startProgressWhenReady when the menu
            // does not exist yet.
            if (Audio453864_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Make the hardware volume keys control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the rotation to tell orientation changes apart in onPause()
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    /**
     * Reads the player type, binds the playback service unless a connection exists or is pending,
     * and registers three local receivers for service state, ringtone results and playlist manager
     * results; onStop undoes each step.
     */
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The bind intent carries player type 1, the same value this screen writes to
            // audioService.playerType.
            Intent i = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null,
                    this, SoundboardService.class);
            i.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);

            bindService(i, playerConnection, BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters all receivers, drops cached views and stops the spinner.
     * Resetting serviceBindRequested lets the next onStart bind again.
     */
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio453864_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are dropped so they are looked up again after the activity restarts.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For manager-backed playlists, acts on the manager's last status: EXPANDED expands again,
        // SAVED reloads with the 24-hour limit (86400000 ms), and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio453864_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Handles the toolbar actions; anything left with handled false goes to the superclass, which
     * covers both shuffle choices and the repeat choices when no playlist is loaded.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it once the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio453864");
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.share:
                // While the service is active, the text is listening_to with its now-playing text
                // (skipped when empty or equal to no_track) plus the uri of a remote current item.
                // Otherwise it is describeTrack of the local current item, and with neither,
                // listening_to with the theme name.
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                }
                else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(
                            R.string.listening_to,
                            ThemeHelper.getThemeName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    // A null message suppresses the toast; onPrepareOptionsMenu shows the chosen
                    // mode as the checked entry instead.
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }

        if (handled != true) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Removes share unless showShareAction and refresh unless needRefreshAction, and remembers the
     * refresh item so startRefreshProgress can expand it; a spinner requested before the menu
     * existed starts here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (!showShareAction) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the repeat submenu entry matching getRepeatMode each time the menu is prepared; the
     * default branch treats any other value as OFF.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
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

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Besides the rotation check below, saves the list scroll position and clears configRetained,
     * so a later real exit stops playback in onDestroy or onUserLeaveHint.
     */
    public void onPause() {
        super.onPause();

        // Stop playback unless the display rotation has changed since creation
        if (audioService != null && audioService.isPlaying()) {
            // Example: created at ROTATION_0 and paused at ROTATION_90 counts as a rotation and
            // playback continues; paused still at ROTATION_0 sends stop.
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (startRotation == rotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
        }

        saveScrollPosition();

        configRetained = false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * White is treated as no swatch colour and leaves toolbarColor as it was.
     */
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != Color.WHITE) {
            toolbarColor = primaryColor;
        }
    }

    /**
     * Builds a row's context menu only for a valid index, putting the action in the group id and
     * the track index in the item id, as onContextItemSelected reads them. The ringtone entry also
     * requires telephony, and share is off by default.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4,  position,  0,  R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * WRITE_SETTINGS needs an explicit grant only from API 23 (M); earlier versions always pass.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Creates the two managed dialogs: 3 is an indeterminate progress dialog shown while track
     * info is fetched, and 2 is the track info alert built around the audio_track_info layout kept
     * in trackInfoView. The Activity reuses a created dialog, so per-show content is filled in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one; with no task running nothing more
                // happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both ways of closing clear showingTrackInfo, so onSaveInstanceState
                            // stops recording the dialog as shown.
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

        }
        return dialog;
    }

    /**
     * Runs on every showDialog call. For dialog 2 it fills the track info view from the track
     * fields; for dialog 3 it starts fetching info for pendingTrackItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Content is filled only while showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                String title;
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    title = trackTitle != null && trackTitle.length() > 0
                            ? trackTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String artistName = trackArtist;
                // Each section (artist, album, year, shoutcast, description) follows one rule:
                // heading, divider line and text become visible with the value when it is
                // non-empty, and all three are GONE otherwise, so empty headings never show.
                if (artistName != null && artistName.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                String albumName = trackAlbum;
                if (albumName != null && albumName.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(albumName);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                String yearName = trackYear;
                if (yearName != null && yearName.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(yearName);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcastName = trackShoutcast;
                if (shoutcastName != null && shoutcastName.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(shoutcastName);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                String descriptionName = trackDescription;
                if (descriptionName != null && descriptionName.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(descriptionName);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, which runs
                        // after the dialog has laid out the new text and its height is known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // Get track metadata
                if (item.type.isLiveStream()) {
                    // Live streams get server metadata through StreamInfoTask unless isNewHtml
                    // says this uri already came back without a title.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;

                        Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            public void onResult(DownloadResult result) {
                                // A null result is replaced with the empty result so the code
                                // below can read its song title.
                                if (result == null) {
                                    result = DownloadResult.empty();
                                }

                                // An empty song title records the uri as failed, and any title
                                // clears the record, so only the most recent failure is
                                // remembered.
                                lastBadHtml = result.getSongTitle().length() == 0 ? item.uri : null;
                                showTrackInfo(item, result);
                            }

                            // A failed fetch is shown like an empty result.
                            public void onError(String url, int code) {
                                onResult(null);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                    else {
                        // We failed to download this. Don't try again.

                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else {
                    // Non-stream items read tags instead, from an asset file descriptor or from
                    // the uri.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // The tags fill artist, album and year; unreadable tags leave them blank.
                            removeDialog(3);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            trackTitle = item.title;
                            trackArtist = trackInfo != null ? trackInfo.artist : "";
                            trackAlbum = trackInfo != null ? trackInfo.album : "";
                            trackYear = trackInfo != null ? trackInfo.year : "";
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Set before the task starts so onSaveInstanceState keeps the item if the
                    // activity is recreated mid-fetch.
                    pendingTrackItem = item;

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;

                        AssetManager assetManager = getAssets();
                        AssetFileDescriptor descriptor;
                        try {
                            String filename = item.uri;

                            // Assets live under playlist.folder when it is set, e.g. folder voices
                            // and uri a.mp3 open voices/a.mp3.
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + filename;
                            }

                            descriptor = assetManager.openFd(filename);

                            assetTask.execute(descriptor);
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            // An unreadable asset still shows the dialog with just the item title;
                            // the posted runnable removes the progress dialog first.
                            pendingTrackItem = null;
                            trackInfoTask = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);

                                        trackTitle = item.title;
                                        trackShoutcast = "";
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            }
            else {
                // If we've been starting the dialog with the intent to kill it, just
                // kill it again.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Saves what is needed to rebuild the track info and progress dialogs and the refresh state;
     * the keys must match those read in onCreate. The dialog's live scroll offset is captured only
     * while it is showing.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Puts the current playlist in the manager's shared slot, then asks the manager to write it to
     * Audio453864_playlist.json; the slot is filled first because the intent carries only the
     * filename.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.action.SAVE",
                null, this, Audio453864_PlaylistManager.class);

        saveIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                "Audio453864_playlist.json");

        // Send the current playlist for saving
        Audio453864_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Finishes a storage permission request from startSaveWithPermission: codes 1 to 3 run
     * setAsSound for pendingTrackIndex only when the first result is a grant, and any other code
     * goes to the superclass. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex  = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission used; the result code is ignored and
        // canWriteSettings is checked directly instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If we have the permission, then do what we intended to do.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startSaveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Permission was declined.
                pendingRequestCode = -1;
                pendingTrackIndex  = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks this teardown as a configuration change before onDestroy runs.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Supplies the parent class names from the activity_000_classes string array.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Loads the banner again into the same container when the superclass signals a delayed ad
     * load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Off the UI thread, reconciles each playlist item's cache record with the files on disk and
     * with the service's playback state, returning whether any record changed; onPostExecute then
     * redraws the rows. It reads the activity's playlist and services directly and does nothing
     * when the playlist or the cache service is missing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = Audio453864.this.playlist;
            boolean cacheChanged = false;

            if (playlist != null && audioCacheService != null) {
                boolean keep = CachePreferences.isCacheEnabled();
                boolean download = CachePreferences.isAutoDownloadEnabled();
                AudioCacheService cacheService = audioCacheService;

                // The current item is the service's item only when it plays this same list;
                // otherwise each row is compared with AudioItem.empty().
                if (audioService != null) {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = playingThisList ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    for (int index = 0; index < playlist.size() && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);

                            if (cacheService.isInCache(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);

                                // A record flagged downloaded keeps the flag only when caching is
                                // enabled and its local file still exists. A deleted file, an
                                // empty file name or caching turned off unflags it, e.g. keep true
                                // with the file gone calls markDownloaded(url, false).
                                if (cacheItem.downloaded) {
                                    boolean needRecache = true;

                                    if (keep && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getLocalPath(cacheItem.fileName));

                                        needRecache = !file.exists();
                                    }
                                    if (needRecache) {
                                        cacheService.markDownloaded(url, false);

                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state without the flag is repaired:
                                    // an existing file sets the flag, otherwise the state falls
                                    // back to NONE; both count as a change.
                                    boolean needDelete = true;

                                    if (keep && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getLocalPath(cacheItem.fileName));

                                        needDelete = !file.exists();
                                    }
                                    if (needDelete) {
                                        cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        cacheService.markDownloaded(url, true);
                                    }
                                    cacheChanged = true;
                                }
                                // State is read from the cacheItem fetched above. Queued items
                                // start downloading when auto download is on, and a PLAYING or
                                // STREAMING mark on any row other than the service's current one
                                // becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisList || !isCurrent) {
                                        cacheService.setCacheStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left as it is otherwise.
                            if (playingThisList && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        cacheService.setCacheStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setCacheStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setCacheStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; playback marks are
                    // left untouched.
                    for (int index = 0; index < playlist.size() && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;

                            if (cacheService.isInCache(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);

                                if (cacheItem.downloaded) {
                                    boolean needRecache = true;

                                    if (keep && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getLocalPath(cacheItem.fileName));

                                        needRecache = !file.exists();
                                    }
                                    if (needRecache) {
                                        cacheService.markDownloaded(url, false);

                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean needDelete = true;

                                    if (keep && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        File file = new File(cacheService.getLocalPath(cacheItem.fileName));

                                        needDelete = !file.exists();
                                    }
                                    if (needDelete) {
                                        cacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        cacheService.markDownloaded(url, true);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (Audio453864.this.playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return cacheChanged;
        }

        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled, something changed and the list still
         * exists.
         */
        protected final void onPostExecute(Boolean cacheChanged) {
            if (!isCancelled() && cacheChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                   adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect, links the two playlists. A non-empty service playlist that isSamePlaylist as
     * ours replaces ours, so rows show the service's current index; a different non-empty one is
     * left alone, and an empty or missing one receives ours. Then a pending auto play index, or
     * the first track when autoPlayFirst is set, is played once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();

                // If service playlist is same or null, take control
                if (sp != null && sp.size() != 0) {
                    // Not playing our playlist -- don't take control
                    if (playlist.isSamePlaylist(sp)) {
                        playlist = sp;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        // The adapter is switched to the same object so its rows follow the
                        // service's playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When connected, points the cache service at audio_cache.dat and calls mergeAndDelete with
     * this screen's Audio453864_cache.dat; a disconnect clears the bound flag and playlistState.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio453864_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistState = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts on playback broadcasts only while the service holds this screen's playlist, so playback
     * of another list does not move this seek bar or status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            // State changes redraw every row so play and pause marks follow the service.
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".
                    equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(seekPosition);

                    String positionText = TimeFormatter.format(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(positionText);
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".
                    equals(action)) {
                // Errors replace the status line; a broadcast without a message is ignored.
                String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    showStatus(errorMessage);
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign newPlaylist to the playlist field first, so the matches test
        // compares the service playlist with newPlaylist itself. If the service holds an unrelated
        // playlist the method returns early and leaves it; a null service playlist goes straight
        // to the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.prepare();

                if (!sp.matches(playlist)) {
                    if (!sp.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Position the index to play the track from service
                    int index = sp.getCurrentIndex();
                    // The service list's own index is kept only if it points at the item actually
                    // playing; otherwise that item is searched in newPlaylist by identity, then by
                    // uri. Example: service index 4 with the playing item found at 6 in the new
                    // list selects 6; an index not valid in newPlaylist leaves its selection as it
                    // was.
                    if (index == -1 || (!AudioItem.areSame(
                            sp.getItem(index),
                            audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // playbackState always takes the service's state, whether or not a matching
                // index was found above.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service list was null, matched, or was the same playlist; the
            // service then plays from newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Receives the playlist manager's answers. LOADED and EXPANDED install the playlist from the
     * manager's shared slot with the user's repeat and shuffle modes, sync the service and redraw,
     * and LOADED also saves it back. NOT_LOADED falls back to expanding from resources, and
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced, so it compares the service with the old
                // playlist; true when the service has no playlist or was playing this screen's
                // list.
                boolean playThis = audioService != null && (
                        audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                // Restore user preferences
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read before the swap, while getRepeatMode and getShuffleMode can still
                // fall back on the old playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio453864_PlaylistManager.getLoadedPlaylist();

                // Use the new playlist on success
                if (pl != null) {
                    // An empty slot leaves the current playlist and list unchanged.
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (playThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setService = audioService != null && (
                        audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio453864_PlaylistManager.getLoadedPlaylist();

                if (pl != null) {
                    playlist = pl;
                    // Restore user preferences
                    pl.repeatMode = repeatMode;
                    pl.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The spinner stops even when the slot was empty.
                stopRefreshProgress();

            }
            else if ("com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.dranenix.voicesofmlbb.Audio453864.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent
                        .getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus name; only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Expands the refresh action view as a spinner when the menu item exists; otherwise it records
     * the request so onCreateOptionsMenu starts it, and the flag is saved across recreation.
     */
    private void startRefreshProgress() {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }
        else {
            startLater = true;
        }

        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the spinner if shown and cancels any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
}
