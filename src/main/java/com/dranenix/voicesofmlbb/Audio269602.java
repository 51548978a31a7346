/*
 * Runs a soundboard screen: it lists one playlist, relays player buttons and context-menu actions
 * to a bound playback service, and sets tracks as ringtone, notification or alarm sound through
 * SetRingtoneService. The playlist is built from resource arrays in onCreate or, when expandable,
 * loaded or expanded by Audio269602_PlaylistManager, whose local broadcasts replace it, merge it
 * into the service and refresh the list. pendingRequestCode and pendingTrackIndex carry a
 * set-sound request across permission dialogs and result callbacks. Showing DIALOG_PROGRESS makes
 * onPrepareDialog start a track-info lookup, and showTrackInfo then shows DIALOG_TRACK_INFO.
 * onStart binds the service and registers receivers, and onStop undoes both.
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
 * Soundboard screen listing the tracks of a playlist, with playback controls
 * and options to set a track as ringtone, notification or alarm sound.
 */
public class Audio269602 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /*==================================================
     * Constants
     *=================================================*/

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog id. Showing it is what starts a track-info lookup, because onPrepareDialog
     * launches the background task for pendingTrackInfoItem when this dialog is prepared;
     * removeDialog discards it so the next showDialog prepares it again.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Request code of the write settings screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Shared preferences
    private static final String PREFERENCES_NAME = "com.dranenix.voicesofmlbb.SoundBoardActivity";
    /**
     * Holds a RepeatMode constant name written by setRepeatMode with name(); loadRepeatMode parses
     * it back with valueOf, so any other string stored under this key makes valueOf throw.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    // Saved playlist file
    private static final String PLAYLIST_FILENAME = "Audio269602_playlist.json";

    // Sound types passed to the set ringtone service
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * Sound types are the values sent as the RINGTONE_TYPE extra and the only ones
     * getSoundTypeName accepts; they are not the context-menu group ids 1 to 3 used for the same
     * actions.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    /**
     * Alarm is 4, not 3: requestPermissionThenSet and onRequestPermissionsResult translate action
     * 3 into this value, and passing 3 straight to getSoundTypeName would throw
     * IllegalArgumentException.
     */
    private static final int SOUND_TYPE_ALARM = 4;

    /*==================================================
     * Static properties
     *=================================================*/

    private static boolean showHintOnce = true;

    // Parent checker
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

    /*==================================================
     * Private parameters
     *=================================================*/

    // Theme
    int themeIndex = -1;

    // Request code and track of a pending set operation
    private int pendingRequestCode = -1;
    /**
     * -1 in this field and in pendingRequestCode means no set-sound request is waiting. Both are
     * written together before any permission step and reset together on the cancel, denial and
     * completion paths, and onActivityResult resumes only when both differ from -1.
     */
    private int pendingTrackIndex = -1;

    // Playlist
    private Playlist playlist;
    /**
     * The adapter is attached lazily by refreshTrackList; onCreate only sets the layout manager,
     * so code that reads getAdapter() must accept null until a playlist exists.
     */
    protected RecyclerView trackList;
    /**
     * Kept so saveScrollPosition and restoreScrollPosition can read and set the first row across
     * playlist reloads.
     */
    protected LinearLayoutManager trackListLayoutManager;

    // Local broadcasts
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so the null check is what prevents a double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** The cache sync task */
    private CacheSyncTask cacheSyncTask;

    // Playlist management
    private boolean playlistIsExpandable;
    /**
     * When true, the first track is played once, from onServiceConnected or from refreshTrackList,
     * whichever runs with both a playlist and a service; both clear it after deciding.
     * autoPlayTrackIndex, when set, takes priority over it.
     */
    private boolean autoPlayFirstPending;

    // Audio services
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection. Several context-menu actions fall back to sending an
     * intent to AudioCacheService when this is null, while others, such as removing an item from
     * the cache, do nothing without it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistHolder cacheListener;

    /** Text shown in the track title view */
    private String statusText;

    /** Current time view */
    private TextView currentTimeView;

    /** Seek bar */
    private SeekBar seekBar;

    /** Track title view */
    private TextView trackTitleView;

    /** Bound to the audio service */
    private boolean serviceBound = false;

    /** Service bind request */
    private boolean bindRequested = false;

    /** Podcast playback mode */
    private PlayerType playbackMode = PlayerType.STREAM;

    /** Toast. */
    private Toast toast = null;

    // Unset position and duration values
    private int unsetPosition = -536870913;
    private int unsetDuration = -536870913;

    /** The configuration is changing */
    private boolean configurationChanging;

    /**
     * Updated from onToolbarSwatchReady only when a colour other than -1 arrives.
     */
    private int toolbarColor;

    // Last page checked for stream info
    volatile String lastErrorPage;

    // Track info task and dialog content
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup started by onPrepareDialog for DIALOG_PROGRESS. It is cancelled when the progress
     * dialog is cancelled or the activity is destroyed, and cleared by showTrackInfo and
     * resetTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog should be on screen; set by showTrackInfo, cleared by the
     * dialog's OK button and cancel, and saved in the instance state. onPrepareDialog fills the
     * dialog views only when it is true, and onCreate uses it to pick a playlist max age of 0.
     */
    boolean showingTrackInfo;

    // Refresh action
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu sees it and starts the animation then. Saved under
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true for expandable
     * playlists, which are the ones expandPlaylist can rebuild.
     */
    private boolean needRefreshAction;

    // Saved scroll Y position
    int trackInfoScrollY;

    // Saved track info strings
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text built by setStreamTrackInfo; empty hides the whole shoutcast
     * section in the dialog.
     */
    String trackInfoShoutcast;
    /**
     * Taken from the item description; when non-empty its section is shown and the saved scroll
     * offset is restored.
     */
    String trackInfoDescription;

    // Track info view
    private View trackInfoView;

    // Permitted sound types
    private boolean ringtoneAllowed = true;
    /**
     * Together with ringtoneAllowed, these flags are checked both when building the context menu
     * and again when an entry is chosen, so clearing one removes the entry and also ignores a
     * click on it.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    // Flag set when share is permitted
    private boolean shareAllowed = false;

    // Flag set when the share item is shown in the action bar
    private boolean shareActionVisible = false;

    // Blinking timer state
    private boolean blinkVisible = false;

    // Track to play automatically, from the starting intent
    private int autoPlayTrackIndex = -1;

    // Handler on the UI thread
    private final Handler handler = new Handler();

    // Initial rotation
    private int initialRotation = -1;

    /** Audio service connection */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Adopts or hands over the playlist when the binding completes. If the service already
        // holds a non-empty playlist that isSamePlaylist matches, the activity switches to the
        // service's instance so both share the current index and state; if the service has none or
        // an empty one, it receives ours. A different non-empty service playlist is left
        // untouched. Afterwards a track queued for auto play is started: the index from the
        // starting intent wins over the first-track flag, and both are cleared so it plays once.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // Get the service instance from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound before the playlist work so a playTrack call below does not bind a
            // second time.
            serviceBound = true;

            // Nothing is merged or auto-played until a playlist exists; for an expandable playlist
            // that happens later, when PlaylistManagerReceiver runs refreshTrackList, which
            // performs the same auto play.
            if (playlist != null && audioService != null) {

                // Get the service playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // Only sync playlist instances if they are the same
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The adapter is repointed to the same service instance, so later changes
                        // the service makes to the current index show in the list without another
                        // hand-over.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        // Update the list adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // The service has no playlist, give it ours
                    audioService.setPlaylist(playlist);
                    // Same playerType value and auto-play setting as the adopt branch above, so
                    // the service is configured the same way whichever playlist it ends up with.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // Auto play on selection
                if (autoPlayTrackIndex >= 0) {
                    // serviceBound is already true here, so playTrack only sets the index and
                    // sends the play intent without binding again.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirstPending = false;
                    return;
                }
                // Reached only when no explicit index was pending, because that branch returns.
                if (autoPlayFirstPending) {
                    playTrack(0);
                    autoPlayFirstPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy sets
        // it to null.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /** Cache service connection */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Stores the cache service, marks it bound, and then hands it two file names:
        // setCurrentFile selects the shared cache file and mergeAndDelete is given this activity's
        // own cache file name.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // Get the service instance from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio269602_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheListener is dropped together with the binding.
            cacheBound = false;
            cacheListener = null;
        }
    };

    // Blink timer, toggles the current time view
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {

        // Each run applies the current blinkVisible value and then flips it, so consecutive runs
        // alternate between showing and hiding the time text. It does nothing until
        // setCurrentTimeText has looked up the view.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress timer, updates the seek bar every second while playing
    private Runnable progressRunnable = new Runnable() {

        // Updates the seek bar and time text from the service position and reschedules itself only
        // while the service reports it is playing, so the loop ends by itself when playback stops.
        // It also ends when seekBar is null, which onStop sets. A position of -1 is written to the
        // bar as is and shown as 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getCurrentPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText("0:00");
                    }

                    // If still playing, tick again in a second
                    if (audioService.isPlaying()) {
                        // postDelayed on the seek bar ties the next tick to that view's message
                        // queue; 1000 ms gives one update per second.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /** Describe now playing. */
    private String describeNowPlaying(AudioItem withAudioItem) {

        // Builds the share text for an item. With a title, whichever of artist, album and year are
        // non-empty go in parentheses after it, joined by comma and space; for example title Intro
        // with album Best and year Y gives Intro (Best, Y), and with none of them just Intro. A
        // remote item then gets its uri appended after one space. Without a title the uri alone is
        // used. The result goes through the listening_to format string on every path, even when
        // the text is empty.
        String text = "";
        if (withAudioItem != null) {
            String trackTitle = withAudioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = withAudioItem.artist;
                String trackAlbum = withAudioItem.album;
                String trackYear = withAudioItem.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // The nesting only decides where commas go: the first present field is written
                    // bare and each later one gets a leading comma.
                    text = trackTitle + " (";
                    if (hasArtist) {
                        text += trackArtist;
                        if (hasAlbum) {
                            text += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        text += trackAlbum;
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        text += trackYear;
                    }
                    text += ")";
                } else {
                    text = trackTitle;
                }

                // Append the url if it can be shared
                if (withAudioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += withAudioItem.uri;
                }
            } else {
                // No title, use the url
                String trackUrl = withAudioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    text = withAudioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Run the set operation if allowed, or request permission if not
     * and then complete the set operation
     */
    private void requestPermissionThenSet(int action, int trackIndex) {

        // Set request code
        pendingRequestCode = action;
        // Both values are stored before any permission check because two of the paths below finish
        // later, in the rationale dialog's listener or in onRequestPermissionsResult, and those
        // read the track from pendingTrackIndex.
        pendingTrackIndex = trackIndex;

        // Check if we have permission to write files
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Check if we should show the explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The rationale dialog appears instead of the system prompt when
                // shouldShowRequestPermissionRationale is true, as after an earlier denial; only
                // OK goes on to the system request, and every other way out clears the pending
                // request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {

                            // Cancel
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;

                            // OK
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code passed here is the action number 1, 2 or 3,
                                // which onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Audio269602.this, new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                return;

                            // Any other button value is treated like Cancel.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                // Returns with the pending fields still set; they are cleared by the dialog
                // listeners or by onRequestPermissionsResult.
                return;
            }

            // Request permission, the callback gets the request code
            ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
            // Without a rationale the system prompt is shown directly; the pending fields stay set
            // until onRequestPermissionsResult.
            return;
        }

        // We have permission, do the set operation
        switch (action) {
        // Permission is already granted, so the action number is translated here: 1 becomes
        // SOUND_TYPE_RINGTONE, 2 SOUND_TYPE_NOTIFICATION and 3 SOUND_TYPE_ALARM, which is 4; any
        // other action sets nothing.
        case 1:
            setTrackAsSound(trackIndex, SOUND_TYPE_RINGTONE);
            break;
        case 2:
            setTrackAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
            break;
        case 3:
            setTrackAsSound(trackIndex, SOUND_TYPE_ALARM);
            break;
        default:
            break;
        }

        // Clear request code
        pendingRequestCode = -1;
        // Cleared only on this synchronous path; the earlier returns leave clearing to the
        // callbacks.
        pendingTrackIndex = -1;
    }

    /**
     * Loads a previously saved playlist.
     */
    private void loadPlaylist(long maxAge) {
        // Asks Audio269602_PlaylistManager to read the saved playlist file. The answer comes back
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast handled by
        // PlaylistManagerReceiver; callers pass 86400000 ms or 0 as the maximum age, and how that
        // age is applied is decided by the manager.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.action.LOAD", null, this,
            Audio269602_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info strings from a stream info result.
     */
    private void setStreamTrackInfo(AudioItem item, DownloadResult result) {
        // Prepares the fields read by onPrepareDialog. A result counts as missing when it is null
        // or the very DownloadResult.empty() instance; then only the item title and description
        // are set. Otherwise a non-empty song title is placed under the item title after two line
        // separators, and the shoutcast text becomes five lines: online or offline status chosen
        // by whether status is non-zero, current and unique listeners, peak listeners, maximum
        // listeners and bitrate. Artist, album and year are cleared in both cases, so those
        // sections stay hidden.
        String shoutcast;
        if (result != null && result != DownloadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                ? item.title + newLine + newLine + result.getSongTitle() : item.title;
            shoutcast = getString(result.status != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline) + newLine
                + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + newLine
                + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog for the given item.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {

        // Clear the task
        trackInfoTask = null;
        // Clears the lookup state at once, then posts the dialog work to the handler created with
        // the activity, so it runs on the main thread's loop after the current call returns.
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog rather than just hiding
                    // it, so the next showDialog(DIALOG_PROGRESS) prepares it afresh and starts a
                    // new lookup.
                    removeDialog(DIALOG_PROGRESS);
                    setStreamTrackInfo(item, result);

                    // Initialize scrolling to top
                    trackInfoScrollY = 0;

                    // Must be set before showDialog, because onPrepareDialog fills the info views
                    // only while this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorPage(item.uri);
                }
            });
        }
    }

    /**
     * Sets the repeat mode, saves it and shows the status message if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {

        // Applies the mode to the service and the playlist when they exist and persists it in
        // PREFERENCES_NAME, so getRepeatMode returns it on the next call even with neither
        // present. commit writes synchronously on the calling thread. The optional message reuses
        // a single Toast, so repeated taps replace the text instead of queuing several toasts.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save repeat mode
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Show status message
        if (statusMessage != null && statusMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusMessage);
                toast.show();
            }
        }
    }

    /**
     * Show the alert dialog to get permission.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener) {

        // One click listener serves both buttons and tells them apart by the which value; back or
        // a touch outside the dialog goes to the cancel listener instead, which is why both are
        // needed to clear a pending request.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /** Returns true if the value differs from the last error page */
    private boolean isNewErrorPage(String content) {
        // True for any non-null content that differs from lastErrorPage, including any non-null
        // content while lastErrorPage is null; null content is never new. onPrepareDialog uses it
        // to skip the stream lookup when the item's uri equals lastErrorPage.
        return (content != null && !content.equals(lastErrorPage));
    }

    /** Returns true if the cached file exists */
    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // name is resolved to a local path by the cache service and checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Request the write settings permission and complete the operation
     */
    private void requestWriteSettingsThenSet(int action, int trackIndex) {

        // Set request code
        pendingRequestCode = action;
        // Stores the request and asks to open the system write-settings screen. It is called only
        // when canWriteSettings is false, which happens only on API 23 and later, where
        // ACTION_MANAGE_WRITE_SETTINGS exists. After the screen closes, onActivityResult checks
        // again and resumes through requestPermissionThenSet, so the storage permission is still
        // checked afterwards.
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {

                    // Cancel
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;

                    // OK, open the write settings screen
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the setting for this app's own package rather than
                        // the list of all apps.
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        // REQUEST_WRITE_SETTINGS lets onActivityResult recognise the return; the
                        // pending fields stay set until then.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Merges the service playlist into the new playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Merges service state into a freshly loaded or expanded playlist before giving it to the
        // service. With no service playlist it is handed over directly. When the service playlist
        // is neither this screen's playlist nor the same playlist as the new one, the method
        // returns and the service keeps its own. Otherwise the new current index is the service's
        // current index if the item there is the service's current item, else the position of that
        // current item in the new list, found first by item and then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this exact playlist, its current index is left
                // alone and only the playback state and the hand-over below apply.
                if (!servicePlaylist.matches(playlist)) {

                    // Only continue if the service playlist can be merged
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Select the track that is playing now
                    int newCurrentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is -1 but it is playing item X with uri U; if
                    // indexOf(X) is -1 in the new list, indexOfUri(U) may give 5, and 5 becomes
                    // the current index. A service with no current item yields -1.
                    if (newCurrentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newCurrentIndex = newPlaylist.indexOf(currentItem);
                            if (newCurrentIndex == -1) {
                                newCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newCurrentIndex = -1;
                        }
                    }
                    // An index not valid for the new list, such as -1, leaves its current index as
                    // loaded.
                    if (newPlaylist.isValidIndex(newCurrentIndex)) {
                        newPlaylist.setCurrentIndex(newCurrentIndex);
                    }
                }
                // Copied in both merge cases so the list shows the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Replaces the service playlist even when its current index was left alone above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Set the track title
     */
    private void setTrackTitle(String text) {
        // statusText is stored first so onSaveInstanceState keeps it even when no view exists yet.
        // The view is looked up lazily because playTrack and onStop null the reference, and it is
        // found again on the next call.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Begins playback of the track at the index.
     */
    private void playTrack(int index) {

        // Sets the current index first, so the list marks it even when nothing can play. Playback
        // starts only when the adapter returns an item at that index and the service is connected;
        // trackList is dereferenced, so it must have been set in onCreate. The play intent carries
        // the index, and the service is bound if it is not yet, with bindRequested set so onStart
        // does not bind again.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the track
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {

            // Send the playlist to the service and start the play intent
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // Make sure the service is bound
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sets the track as ringtone, notification or alarm sound.
     */
    private void setTrackAsSound(int trackIndex, int type) {

        // Check if external storage is available
        if (Audio269602.isExternalStorageMounted()) {

            // Checks run in this order, each failing one ending with a long toast: external
            // storage mounted, a playlist present, a valid index with an item, not a live stream,
            // and for the ringtone type a voice-capable device. Only then is SetRingtoneService
            // started with the item, the playlist folder and the type; its outcome comes back as a
            // local broadcast to SetRingtoneReceiver.
            if (playlist != null) {

                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {

                    // A live stream can't be set as sound
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without telephony can't have a ringtone
                    if (!isVoiceCapable() && type == SOUND_TYPE_RINGTONE) {
                        // isVoiceCapable treats a missing TelephonyManager as capable, so this
                        // refusal happens only when the phone type is PHONE_TYPE_NONE.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set the sound in the service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // No external storage mounted
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the name of the sound type: ringtone, notification or alarm.
     */
    private String getSoundTypeName(int type) {
        // Maps a sound type to its display string: 4 gives alarm_sound, 1 ringtone and 2
        // notification_sound. Any other value throws; for example 3 ends in
        // IllegalArgumentException with the message Invalid type: 3, so callers must pass
        // translated sound types, not context-menu actions.
        int resourceId;
        if (type != SOUND_TYPE_ALARM) {
            switch (type) {
            case SOUND_TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resourceId = R.string.alarm_sound;
        }
        return getString(resourceId);
    }

    /**
     * Returns the analytics event name.
     */
    private static String getAnalyticsEventName() {
        // Lower-cases Soundboard and appends _event, giving soundboard_event; toLowerCase uses the
        // default locale.
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Starts the expander operation and the refresh animation
     */
    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays in the background. An expander carrying
        // this screen's id, modes and class name is built and published through setCurrentPlaylist
        // before the intent is sent, and the intent adds the four resource array ids, the file
        // name and a flag to save after expanding. The result returns as PLAYLIST_EXPANDED or
        // ERROR to PlaylistManagerReceiver, which stops the refresh animation started here.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio269602_PlaylistManager.class);

        // Create an expander with settings for this activity
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id string as the playlist built from resources in onCreate.
        expander.id = "Audio269602/playlist_27";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Published before startService so the manager can read these settings when the intent
        // arrives.
        Audio269602_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio269602_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio269602_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio269602_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio269602_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With saving requested here, the receiver's PLAYLIST_EXPANDED branch makes no
        // savePlaylist call, unlike its PLAYLIST_LOADED branch.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu is not built yet this only sets refreshSpinning, and onCreateOptionsMenu
        // starts the animation later.
        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll row and then performs any pending
     * auto play. The adapter is created once with this activity as click and context-menu listener
     * and afterwards just given the new playlist. Auto play needs both a playlist and a service; a
     * track is started only when the service is stopped, or paused on a different playlist, and
     * the pending index or flag is cleared either way.
     */
    private void refreshTrackList() {

        // Make sure the recycler view exists
        if (trackList == null) {
            return;
        }

        // Set or update the list adapter
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio269602));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // Example: with AutoPlayTrack 2, a service paused on this same playlist is left
                // paused and index 2 is discarded, while a stopped service starts track 2.
                boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsService)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no pending index or flag there is nothing to play, and the flag is left as
                // it is.
                if (!autoPlayFirstPending) {
                    return;
                }
                boolean isSameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsService)) {
                    playTrack(0);
                }
            }
            autoPlayFirstPending = false;
        }
    }

    /**
     * Gets the repeat mode from the shared preferences, the playlist or the service
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference comes first; loadRepeatMode returns null only without a preferences
        // object, and otherwise gives OFF for a key never written. Only then are the playlist, the
        // service and finally OFF consulted.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    /**
     * Gets the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The local starts as SEQUENTIAL, so SEQUENTIAL is what this returns; the playlist and
        // service values are consulted only if that start value is null.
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

    /**
     * Loads the repeat mode from shared preferences
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Round-trips the name written by setRepeatMode; a key never written reads as OFF.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences != null
            ? Playlist.RepeatMode.valueOf(preferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
            : null;
    }

    /** Shows the text in the current time view */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Restores the scroll position.
     */
    private void restoreScrollPosition() {
        // getPreferences opens this activity's own preference file, separate from
        // PREFERENCES_NAME; a missing listIndex scrolls to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (trackListLayoutManager != null) {
                trackListLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the scroll position.
     */
    private void saveScrollPosition() {
        if (trackListLayoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list
            // or one row taller than the list, and is saved as 0.
            int listIndex = trackListLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the current playlist is the one in the audio service
     */
    private boolean isPlaylistActive() {
        // True only when the service exists, a playlist exists and isSamePlaylist matches them;
        // prev, next and the service receiver use it to decide whether the service or the local
        // playlist is driven.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true if we have permission to write device settings
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; below that no check is made and true is
        // returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true if the device has telephony
     */
    private boolean isVoiceCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as voice capable; only PHONE_TYPE_NONE, reported by
        // devices without a phone radio, gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks if external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes; read-only mounting reports MEDIA_MOUNTED_READ_ONLY and fails
        // this test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Start the refresh animation, or mark it to start when the menu item is ready.
     */
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view is what shows the spinner. Without a menu item
        // the request is remembered in refreshSpinning; with one, the flag is cleared because the
        // animation is already running.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Stop the refresh animation.
     */
    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a deferred start is cancelled too.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Saves the playlist in the background service
     */
    private void savePlaylist() {
        // Publishes the current playlist to the manager before sending the SAVE intent, since the
        // intent carries only the file name. The manager answers with PLAYLIST_SAVED, on which the
        // receiver takes no action.
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.action.SAVE", null, this,
            Audio269602_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio269602_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*==================================================
     * List item callbacks
     *=================================================*/

    /**
     * Plays the clicked track
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269602");
    }

    /**
     * Creates the item context menu and adds the track title if available
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {

        // Each entry uses the track position as its item id and the action as its group id, 1
        // ringtone, 2 notification, 3 alarm and 4 share, which onContextItemSelected reads back.
        // Invalid positions get no menu entries, and the ringtone entry also requires a
        // voice-capable device.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);

            // Set context menu title
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone only on devices with telephony
            if (ringtoneAllowed && isVoiceCapable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*==================================================
     * Template overrides
     *=================================================*/

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string passed to analytics.
        return getString(R.string.Audio269602_activity_title);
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
        // Class names of possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is static, so all instances share it; the material argument is passed as
        // given.
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles only the return from the write-settings screen; everything else goes straight to
     * super. If writing is now allowed and a request is still pending, it is resumed through
     * requestPermissionThenSet, which still checks the storage permission; if not, the request is
     * dropped. The outcome is read from canWriteSettings rather than from the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returned from the write settings page
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {

                // Complete the pending request
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestPermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*==================================================
     * UI Event handlers
     *=================================================*/

    @Override
    public void onClick(View view) {

        // Dispatches the player buttons by view id. Play, pause and stop are sent to the service
        // as intents and need a connected service. Previous and next drive the service when it is
        // playing this playlist, and otherwise only move the local playlist's current index and
        // redraw the list. Repeat cycles through the three repeat modes.
        if (view != null) {

            int viewId = view.getId();

            // Play first hands the whole playlist to the service, so it plays this list even if it
            // held another, starting at the current index, which prev and next may have moved
            // while the service was idle, or at 0 with no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {

                    // Send the playlist to the service and start the play intent
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    // The player type extra matches the playerType value set on the service just
                    // above.
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269602");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Only the local playlist moves; the service is not told, and the next play
                    // starts from this index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {

                // The shuffle mode is only looked up, not changed
                Playlist.ShuffleMode shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {

                // Cycle the repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS and ALL_TRACKS
                // wraps to OFF, each with its toast message.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Handle item context menu click.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track position set when the menu was built, and -1 falls through to
        // super. Group 6 opens track info, the other known groups run their action and return
        // true, and unknown groups go to super. The group id, not the item id, selects the action.
        final int itemId = item.getItemId();
        if (itemId != -1) {

            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {

                // Set ringtone
                case 1:
                    if (ringtoneAllowed) {
                        // Ringtone, notification and alarm share the same two-step path: without
                        // write-settings access the user is first sent to the settings screen,
                        // otherwise the storage permission step runs; either way the action number
                        // 1, 2 or 3 is stored as the pending request.
                        if (canWriteSettings()) {
                            requestPermissionThenSet(1, itemId);
                        } else {
                            requestWriteSettingsThenSet(1, itemId);
                        }
                    }
                    break;

                // Set notification
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(2, itemId);
                        } else {
                            requestWriteSettingsThenSet(2, itemId);
                        }
                    }
                    break;

                // Set alarm
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(3, itemId);
                        } else {
                            requestWriteSettingsThenSet(3, itemId);
                        }
                    }
                    break;

                // Share
                case 4:
                    // Share builds a text/plain ACTION_SEND with describeNowPlaying for the item,
                    // falling back to the theme name; a missing playlist or item shows an error
                    // toast and sends nothing.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String trackDescription = describeNowPlaying(audioItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to,
                                        ThemeHelper.getThemeName(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Download the item and play it when done
                case 11: {
                    // Download-then-play is allowed only for cacheable items that are not live
                    // streams.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                            // A fresh request code per download keeps the PendingIntents distinct:
                            // PendingIntent treats intents that differ only in extras as the same
                            // when their request codes match, so reusing one code would give later
                            // downloads the first request's track index.
                            int requestId = IdGenerator.nextId();

                            // Create the play intent
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent carries what the audio service needs without this
                            // activity: the track index, player type 1, the playlist id, the
                            // manager's action prefix and an optional title.
                            Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio269602_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                            }

                            // Lets the audio service restore the playlist
                            Intent loadPlaylistIntent =
                                Audio269602_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // A PendingIntent for the manager's load intent lets the audio service
                            // restore the saved playlist file itself; it also gets its own request
                            // code.
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));

                            // Launched by the cache service after the download
                            PendingIntent autoPlayIntent =
                                PendingIntent.getService(this, requestId, playIntent, 0);
                            // With the cache service bound the download is started directly;
                            // otherwise the same request is sent as a DOWNLOAD intent with the
                            // auto-play PendingIntent attached.
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio269602");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download the item
                case 12: {
                    // Download only: the same item checks as above, through the bound service or a
                    // DOWNLOAD intent with AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Remove the item from the cache
                case 13: {
                    // Removing from the cache needs the bound cache service; without it nothing
                    // happens, unlike deleting the downloaded file below, which falls back to an
                    // intent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                    break;
                }

                // Play the item
                case 14:
                // Groups 14 and 15 both play the track.
                case 15:
                    playTrack(itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269602");
                    break;

                // Pause the current item
                case 16:
                    // Pause and stop act only when this playlist is the service's and the chosen
                    // row is its current item, so choosing them on another row does nothing.
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Stop the current item
                case 17:
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Reset the playback position of the item
                case 18:
                    // Resetting the position seeks the service to 0 when the row is the current
                    // one of the active playlist, and with a bound cache service resets the saved
                    // cache progress for that uri; the list is redrawn only if one of these ran.
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);
                            }
                            updateAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getUri(itemId), 0);
                            updateAdapter = true;
                        }
                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete the downloaded file
                case 19: {
                    // Deletes the downloaded file through the bound cache service, or through a
                    // DELETE intent when not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {

                // Show the track info of the item
                AudioItem audioItem = playlist.getItem(itemId);
                // Only the item is stored and the progress dialog shown; onPrepareDialog starts
                // the lookup from pendingTrackInfoItem.
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /*==================================================
     * Lifecycle events
     *=================================================*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the list views are set up before anything calls refreshTrackList,
        // saved state is restored before the playlist branch reads showingTrackInfo and
        // restoringTrackInfo, and the auto-play index is read from the intent before a playlist
        // built here can use it. The service is not bound yet, so a playlist built here is
        // auto-played only later, from onServiceConnected.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio269602_activity_title);

        // Setup the list
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes cannot change the RecyclerView's own size, so data changes skip a full
        // relayout of the view.
        trackList.setHasFixedSize(true);
        trackListLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackListLayoutManager);

        // themeIndex is filled once, from ThemeHelper.getThemeColor, and later used for the share
        // fallback text.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeColor(this);
        }

        // Restore state
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo becomes true when the dialog was showing or a lookup was still
            // pending, and makes the playlist load below use a max age of 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastErrorPage = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh and playlist flags come back from the bundle, so the menu and spinner match
            // the previous instance even when the manager is busy and the flags are not recomputed
            // below.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Check intent for the track to play
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track requested; a requested index is played once a playlist and the
            // service are both available.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstPending = false;

        // If a background thread is not loading or expanding the playlist
        if (!Audio269602_PlaylistManager.isLoadingOrExpanding(this)) {

            // With the manager idle, the playlist source is decided now.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio269602_track_types,
                R.array.Audio269602_track_files);

            if (playlistIsExpandable) {

                // Load the saved playlist, with 1 day expiry unless restoring track info
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {

                // Create the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The resource playlist uses the same id string as expandPlaylist, with the repeat
                // mode from preferences.
                expander.id = "Audio269602/playlist_27";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                    R.array.Audio269602_track_files,
                    R.array.Audio269602_track_titles,
                    R.array.Audio269602_track_descriptions,
                    R.array.Audio269602_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                // The adapter is attached at once; no service exists yet, so auto play waits for
                // onServiceConnected.
                refreshTrackList();
            }
        } else {
            // With the manager busy, its broadcast will deliver the playlist; the flags are
            // computed only on a fresh start, because a restored instance already has them from
            // the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio269602_track_types, R.array.Audio269602_track_files);
            }

            // Show the refresh animation while expanding
            if (Audio269602_PlaylistManager.isExpanding(this)) {
                // Only expanding shows the spinner; a running load or save does not.
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation lets onPause tell a rotation-driven recreation from other
            // pauses.
            initialRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs, once per id until removeDialog discards them. The info
     * dialog keeps its inflated layout in trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads the scroll offset from. The progress dialog is indeterminate, and
     * cancelling it cancels only a running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

        // Track info dialog
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear the flag, so a recreated activity does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        // Track info progress dialog
        case DIALOG_PROGRESS: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface) {

                    // Cancel the pending task
                    if (trackInfoTask != null) {
                        // cancel(true) may interrupt the running task; the item is dropped so
                        // onSaveInstanceState stops saving it, and removeDialog runs only when a
                        // task existed.
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                }
            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The share item is shown as an action or removed according to shareActionVisible; the refresh
     * item is kept only when needRefreshAction is set, and its reference goes into refreshMenuItem
     * so the animation methods can reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Show the share item in the action bar or remove it
        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item only if needed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spin requested before the menu existed starts now.
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            // With no refresh item, starting and stopping the animation only update
            // refreshSpinning.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again after a delayed ad load.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        // Stop playback unless the configuration is changing
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            // configurationChanging is set by onRetainCustomNonConfigurationInstance, which the
            // framework calls between onStop and onDestroy on a configuration change, so playback
            // survives rotation but stops when the activity is finished for good.
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        // Kill any pending task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Dropped so nothing on this instance keeps using the service afterwards.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for handled items; repeat items return false without a playlist, and any
        // item not consumed is passed to super.
        boolean consumed;
        switch (item.getItemId()) {

        // Go to the currently playing track
        case R.id.goto_current_track:
            // The current-track item shows only a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;

        // Refresh the playlist
        case R.id.refresh:
            // The scroll row is saved before expanding, so refreshTrackList restores it when the
            // expanded playlist arrives.
            saveScrollPosition();
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Refresh", "Audio269602");
            consumed = true;
            break;

        // Set repeat all
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
                break;
            }
            consumed = false;
            break;

        // Set repeat off
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
                break;
            }
            consumed = false;
            break;

        // Set repeat single
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
                break;
            }
            consumed = false;
            break;

        // Share now playing
        case R.id.share: {
            String trackDescription = "";
            // While the service is active the text comes from it: its now-playing text unless
            // empty or equal to the no_track string, with the current item's uri appended when
            // remote. Otherwise, with a current index, describeNowPlaying is used.
            if (audioService != null && audioService.isActive()) {

                // Get the now playing text
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track))) {
                    trackDescription = getString(R.string.listening_to, trackTitle);
                }

                // Append the url of the current item
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";
                    }
                    trackDescription = trackDescription + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackDescription = describeNowPlaying(playlist.getCurrentItem());
            }

            // If no description, say we're listening to the app instead
            if (trackDescription.length() == 0) {
                trackDescription = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
            startActivity(shareIntent);
            consumed = true;
            break;
        }

        // Shuffle mode items are not handled here
        case R.id.shuffle_mode_off:
        case R.id.shuffle_mode_on:
            consumed = false;
            break;

        // Stop the audio service
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            consumed = true;
            break;

        default:
            consumed = false;
            break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Stops playback only when the rotation equals the one recorded in onCreate. Example:
        // created at ROTATION_0 and pausing at ROTATION_90 means a rotation recreation, so
        // playback continues; pausing still at ROTATION_0 stops it. The configuration flag is
        // reset here and set again by onRetainCustomNonConfigurationInstance if the activity is
        // being recreated.
        super.onPause();

        // Stop playback unless the rotation changed
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveScrollPosition();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Prepares a managed dialog each time it is shown. For the info dialog it fills the views
        // from the trackInfo fields; for the progress dialog it starts the lookup for
        // pendingTrackInfoItem, with a stream-info task for live streams, an asset task for
        // bundled files and a stream track task otherwise.
        super.onPrepareDialog(id, dialog);
        switch (id) {

        // Track info dialog
        case DIALOG_TRACK_INFO:

            // Populate fields if we're showing info
            if (showingTrackInfo && trackInfoView != null) {

                // Set title to track title or default title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle;
                    // An empty or null title falls back to track_has_no_title.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }

                // Artist
                final int hiddenVisibility = View.GONE;
                // Each section, artist, album, year, shoutcast and description, follows the same
                // rule: a null or empty value sets heading, divider line and text to GONE so no
                // space is left, and a value shows all three with the text set.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistHeadingLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(hiddenVisibility);
                    }
                    if (artistHeadingLineView != null) {
                        artistHeadingLineView.setVisibility(hiddenVisibility);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistHeadingLineView != null) {
                        artistHeadingLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumHeadingLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(hiddenVisibility);
                    }
                    if (albumHeadingLineView != null) {
                        albumHeadingLineView.setVisibility(hiddenVisibility);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumHeadingLineView != null) {
                        albumHeadingLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearHeadingLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(hiddenVisibility);
                    }
                    if (yearHeadingLineView != null) {
                        yearHeadingLineView.setVisibility(hiddenVisibility);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearHeadingLineView != null) {
                        yearHeadingLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Shoutcast stream info
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeadingLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(hiddenVisibility);
                    }
                    if (shoutcastHeadingLineView != null) {
                        shoutcastHeadingLineView.setVisibility(hiddenVisibility);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHeadingLineView != null) {
                        shoutcastHeadingLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHeadingLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(hiddenVisibility);
                    }
                    if (descriptionHeadingLineView != null) {
                        descriptionHeadingLineView.setVisibility(hiddenVisibility);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHeadingLineView != null) {
                        descriptionHeadingLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted because the text was just set and the ScrollView
                            // has not laid it out yet, while scrollTo is clamped to the current
                            // content height. trackInfoScrollY is 0 for a new lookup and the saved
                            // offset after recreation.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;

        // Progress dialog, start getting the track info
        case DIALOG_PROGRESS: {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {

                // Live stream
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastErrorPage skips the network lookup and
                    // shows only title and description, through an empty result.
                    if (isNewErrorPage(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        Downloader.DownloadListener streamInfoListener = new Audio269602TrackDownloadListener(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                        // Stored so cancelling the progress dialog or destroying the activity can
                        // cancel it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { audioItem.uri });
                        return;
                    }
                    showTrackInfo(audioItem, DownloadResult.empty());
                    return;
                }

                // Media file
                pendingTrackInfoItem = audioItem;
                // Media files share one callback, built with the activity and the item.
                TrackInfoCallback mediaInfoListener = new Audio269602TrackInfoLoadedCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(mediaInfoListener);
                    trackInfoTask = assetTrackInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist.folder;
                        // Assets are opened relative to the playlist folder: folder sounds with
                        // uri a.mp3 opens sounds/a.mp3, and a null or empty folder opens a.mp3
                        // directly.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws an IOException for missing assets and for assets stored
                        // compressed; that case is caught below.
                        assetTrackInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            // The empty-result dialog is shown from a posted runnable rather than
                            // inside onPrepareDialog.
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(mediaInfoListener);
                trackInfoTask = streamTrackInfoTask;
                streamTrackInfoTask.execute(new String[] { audioItem.uri });
                return;
            }

            // No item was selected
            if (handler != null) {
                // No item means nothing to look up; the progress dialog is removed from a posted
                // runnable after preparation ends.
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the item of the current repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu item for the current mode: ONE_TRACK selects
                // repeat_mode_single, ALL_TRACKS repeat_mode_all, and OFF or any other mode
                // repeat_mode_off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    selectedItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem selectedItem = subMenu.findItem(selectedItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes 1 to 3 are the action numbers used by requestPermissionThenSet and are
        // translated to sound types 1, 2 and 4. A denial, or an empty result array as delivered
        // when the request is interrupted, sets nothing. The pending fields are cleared after
        // every code, including ones passed to super.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Clear the operation request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react. The manager's stored status decides: EXPANDED runs
        // expandPlaylist again, SAVED reloads the file with the one-day age, and any other status
        // leaves the playlist as it is.
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();

            // Reload or expand depending on what the background manager did
            PlaylistStatus playlistState = Audio269602_PlaylistManager.readStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistState == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

        // Flag activity will be recreated on rotation
        configurationChanging = true;
        // The flag is reset in onPause, so it stays true only from this call until this instance's
        // onDestroy.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves what onCreate restores, under the same keys. The pending item is written only
        // while a lookup is pending, and the scroll offset is read from the live dialog only while
        // it is showing; otherwise the key is absent and onCreate reads 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorPage);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the soundboard service once and registers the three local receivers; onStop undoes
        // both, so each visible period has one binding and one registration.
        super.onStart();

        // playbackMode is refreshed from PodcastPreferences on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // bindRequested covers the time between bindService and onServiceConnected, so a
            // second onStart or a playTrack call does not bind twice.
            bindRequested = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null,
                this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the audio service receiver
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

        // Register the set ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register the playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.broadcast.ERROR");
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

        // Save the playlist
        if (playlistIsExpandable && !Audio269602_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Kill the sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service
        if (serviceBound) {
            // Both flags are reset, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers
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

        trackTitleView = null;
        seekBar = null;
        // Stopping here also clears refreshSpinning.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {

        // Stop playback when leaving the app, unless the configuration is changing
        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            // onUserLeaveHint runs when the user leaves on purpose, for example with the Home
            // button, so playback stops then unless a configuration change is under way.
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*==================================================
     * Inner classes
     *=================================================*/

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
         * unregistered in onStop; it compares the action against both names.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the
         * playlist with the manager's current one, give it the modes from getRepeatMode and
         * getShuffleMode, merge it into the service and refresh the list; the loaded branch also
         * saves it back. PLAYLIST_NOT_LOADED falls back to expandPlaylist, and an ERROR carrying
         * ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Playlist loaded
            if ("com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service plays this playlist or none
                boolean sameAsService = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // sameAsService was computed against the old playlist before the field is
                // replaced. The modes are likewise read first, so any playlist fallback inside
                // them sees the old playlist.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist restored = Audio269602_PlaylistManager.getCurrentPlaylist();
                // A null manager playlist leaves everything unchanged.
                if (restored != null) {
                    playlist = restored;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // Saved so the file holds the playlist with these modes.
                    savePlaylist();
                    if (sameAsService) {
                        // Handed over again when the service had no playlist or the old one, so
                        // the service ends on this instance even if syncServicePlaylist returned
                        // early.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                return;
            }

            // Playlist not loaded, expand it
            if ("com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Playlist expanded
            if ("com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean sameAsService = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expanded = Audio269602_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Stopped whether or not a playlist came back.
                stopRefreshAnimation();
                return;
            }

            // Error
            if (!"com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dranenix.voicesofmlbb.Audio269602.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant; only ERROR_EXPANDING changes anything.
                String statusString = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusString != null) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles service broadcasts only while this screen's playlist is the service's; otherwise
         * they are dropped. STATE_CHANGED redraws the list, POSITION_CHANGED updates the seek bar
         * and time text, and ERROR shows the message in the track title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            // Play state changed, update the list
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position changed, update the seek bar
            if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up again after onStop cleared it; the maximum is
                // refreshed from the service duration on each update, so a new track's length
                // applies before the position is set.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            // Error, show the message
            if (!"com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)
                && "com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Syncs the cache status of the playlist items with the files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * activity must be assigned before execute, since doInBackground reads the playlist,
         * services and cache helpers through it on the worker thread. With an audio service, cache
         * states are reconciled with the files on disk, queued items are downloaded when auto
         * download is on, PLAYING or STREAMING items that are no longer current become STOPPED,
         * and the current item's state is set from the service. Without one, only the disk
         * reconciliation runs.
         */
        Audio269602 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {

                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean syncEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {

                    // Get current item
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // A row counts as the playing one only when isCurrent is also true, whatever
                    // currentItem holds.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentUrl = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Check that downloaded files still exist
                                if (cacheItem.downloaded) {
                                    // Example: an item marked downloaded whose file was deleted,
                                    // or any downloaded item while caching is disabled, is
                                    // unmarked. An item not marked downloaded but in state
                                    // DOWNLOADED is marked when its file exists and caching is on,
                                    // and reset to NONE otherwise.
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.markDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                // Download queued items, stop items no longer playing
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when auto download is enabled
                                // and the item is cacheable and not a live stream.
                                if (syncEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrent || !currentUrl)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item of this playlist is set to STOPPED.
                                    activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // Update the currently playing item
                            if (isCurrent && currentUrl) {
                                // The current item gets STREAMING or PLAYING from the service, or
                                // PAUSED when paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // Neither playing nor paused: the loop moves on without
                                    // touching the state or cacheChanged.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the downloaded flags and DOWNLOADED states
                    // are checked against the disk.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // Check that downloaded files still exist
                                if (cacheItem.downloaded) {
                                    // A valid download needs no change, and continue skips setting
                                    // cacheChanged.
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.markDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.markDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a change in either branch above.
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            // Return true if the cache status changed
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // The Boolean comes from doInBackground; the list is redrawn only when not cancelled,
            // something changed and the list still exists.
            Boolean changed = (Boolean) result;

            // If not cancelled and something changed, update the visible items
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void resetTrackInfo() {
        // With both cleared, onSaveInstanceState writes no GettingTrackInfo entry, and cancelling
        // the progress dialog finds no task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void refreshTrackInfo() {
        // The next showDialog for the info dialog calls onCreateDialog again, inflating a fresh
        // trackInfoView.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        // onPrepareDialog posts a scroll to this offset, so 0 shows the top.
        trackInfoScrollY = 0;
    }

}
