/*
 * Runs a soundboard screen: a list of audio tracks played through a bound audio service, with
 * per-track context actions to set a track as ringtone, notification or alarm sound, to share,
 * download, cache or seek it, and to show its details. onCreate either builds the playlist
 * straight from resource arrays or asks the playlist manager service to load or expand it, and the
 * manager's local broadcasts then deliver a playlist that is handed to the audio service and the
 * RecyclerView adapter. onStart binds the audio service and registers three local receivers, and
 * onStop saves the playlist, unbinds and unregisters them again. Sound-setting requests pass
 * through a system write-settings check and a storage permission check, with pendingRingtoneType
 * and pendingTrackIndex carrying the request across dialogs and results. Playback is stopped when
 * the user leaves the screen, unless the activity is only being recreated for a configuration
 * change.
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
 * Acts as its own listener three times over: onClick handles the player control buttons,
 * onItemClick handles taps on list rows, and onCreateItemContextMenu builds the long-press menu
 * for a row.
 */
public class Audio269619
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Context menu groups
    private static final int RINGTONE_MENU_ITEM = 1;
    /**
     * Each value is a menu group ID. Every entry added to a context menu uses the playlist index
     * as its item ID, so onContextItemSelected reads getGroupId() to choose the action and
     * getItemId() to choose the track.
     */
    private static final int NOTIFICATION_MENU_ITEM = 2;
    private static final int ALARM_MENU_ITEM = 3;
    private static final int SHARE_MENU_ITEM = 4;
    private static final int TRACK_INFO_MENU_ITEM = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_ITEM = 11;
    private static final int DOWNLOAD_MENU_ITEM = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ITEM = 13;
    private static final int PLAY_MENU_ITEM = 14;
    private static final int STREAM_MENU_ITEM = 15;
    private static final int PAUSE_MENU_ITEM = 16;
    private static final int STOP_MENU_ITEM = 17;
    private static final int SEEK_TO_BEGIN = 18;
    private static final int DELETE_CACHE_MENU_ITEM = 19;

    // Permission request codes (also used as pending sound type selectors)
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * The value is stored in pendingRingtoneType and also passed as the request code to
     * requestPermissions, so onRequestPermissionsResult can map 1, 2 or 3 back to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * IDs for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog; each ID gets its own cached dialog instance until removeDialog drops it.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * 24 hours × 60 minutes × 60 seconds × 1000 ms = 86,400,000 ms; passed as the maximum age when
     * asking the playlist manager to load the saved playlist.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    // Preferences - names
    private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.SoundBoardActivity";    // audio preferences
    /**
     * The repeat mode is written with the enum's name() and read back with valueOf, so renaming a
     * RepeatMode constant makes loadRepeatMode throw IllegalArgumentException for a value stored
     * under the old name.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";                                        // current repeat mode (Playlist.RepeatMode enum)
    private static boolean firstLaunch = true;

    // Toolbar color
    private int toolbarColor;

    // Checks whether the parent activity is reachable
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    // Playlist, receivers, player, etc.
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy; null until the first
     * connection, so nearly every use in this class checks it before calling into the service.
     */
    private AudioService audioService;
    /**
     * When this is null, downloads and cache deletions are sent to AudioCacheService as
     * startService intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistHolder cacheStatusListener;
    private SyncCacheTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means not yet read; onCreate fills it from ThemeHelper, and the share actions use it to
     * get a theme name when no track label is available.
     */
    int themeColor = -1;
    /**
     * -1 means no sound-setting request is waiting. Holds the REQUEST_SET_* code while the user
     * answers a dialog, the write-settings screen or the permission prompt; every path that
     * finishes or abandons the request resets it to -1.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index of the track a pending sound-setting request refers to; -1 when no request is
     * waiting, kept in step with pendingRingtoneType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // UI elements
    private TextView currentTimeView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * A single Toast is kept and its text replaced, so quickly repeated repeat-mode prompts update
     * one toast instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
     * removed; showRefreshAction and hideRefreshAction do nothing to the menu while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction is called before the menu exists, so onCreateOptionsMenu can
     * start the progress indicator once the refresh item is available.
     */
    private boolean progressWhenReady;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists
     * and restored from the saved instance state.
     */
    private boolean needRefreshAction;
    private TextView trackTitleView;
    /**
     * Last text shown in the track title view; saved in the instance state so an error message
     * survives recreation.
     */
    private String statusText;

    // UI elements for track info dialog
    private View trackInfoView;
    /**
     * The trackInfo fields hold the track-info dialog's content and scroll offset so
     * onPrepareDialog can rebuild it and onSaveInstanceState can carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is running; it is saved as a parcelable so a recreated
     * activity shows the progress dialog again.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a live stream's URI; a match makes onPrepareDialog skip the
     * network lookup. Being volatile, a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be displayed; cleared by its OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;

    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out; with shareEnabled false the share entry is never added
     * and its action is ignored.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread even when posted from a background task callback.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate records the display rotation; onPause compares against it to tell a
     * rotation from the user leaving.
     */
    private int startRotation = -1;
    /**
     * Track index passed in the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once, by whichever of onServiceConnected or setupAdapter first finds both the
     * playlist and the service ready.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started as soon as both the playlist and the service are ready;
     * onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs after onPause and before onDestroy
     * during a configuration change, so onDestroy and onUserLeaveHint see it and keep playback
     * going; onPause resets it for the next cycle.
     */
    private boolean configChanging;

    /**
     * audioBound is true only between onServiceConnected and onStop or a disconnect.
     * audioBindRequested is set as soon as bindService is called, so onStart and playTrack do not
     * bind a second time before the connection callback arrives.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() may yield null, which is why
            // the playlist work below checks audioService again.
            final ServiceBinder audioBinder = (ServiceBinder) service;
            audioService = (AudioService) audioBinder.serviceReference.get();
            audioBound = true;

            // If a playlist has already been loaded, use it for the service
            if (playlist != null && audioService != null) {
                // Initialize the playlist
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist
                // with autoplay turned off, so binding alone does not start sound.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist, so supply it with ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // the service already has a playlist; are they the same?
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);

                        // It's possible we're rebuilding the UI, so we may have an existing adapter with an outdated playlist
                        final PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Start playback of a requested track
                if (autoPlayTrack >= 0) {
                    // The index is copied before the field is cleared; each request plays once,
                    // and the requested track takes priority over a pending start at track 0.
                    final int trackIndex = autoPlayTrack;
                    playTrack(trackIndex);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio connection; afterwards the cache service is told
            // which cache file is current and given the screen's own cache file name through
            // mergeAndDelete.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio269619_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping cacheStatusListener along with the flag means nothing keeps listening to a
            // service that has gone away.
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    // Runnable to blink the current time widget
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips blinkVisible after applying it, so successive runs alternate the
            // current-time view between visible and invisible; nothing happens before the view has
            // been found.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Runnable to update the seek bar and current time
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Reads the service position and shows it on the seek bar and the time view; it
            // re-posts itself every 1000 ms only while the service reports playing, so after a
            // pause or stop another caller must post it again to resume updates.
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        // The time view is looked up on first use and cached in the field.
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(pos));
                        }
                    } else {
                        // disconnected stream (pos == -1)
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Build the "listening to" text for a track
    private String buildTrackLabel(AudioItem track) {
        // Builds "title (album, artist, year)" leaving out empty parts, then adds the URI for
        // remote tracks, and wraps the result in the listening_to string. Example: title "Intro",
        // album empty, artist "Band", year empty gives "Intro (Band)"; with album "Hits" added it
        // gives "Intro (Hits, Band)". An untitled track uses only its URI, and a null track gives
        // an empty label.
        String labelText = "";
        if (track != null) {
            labelText = track.title;
            if (labelText != null && labelText.length() > 0) {
                String albumText = track.album;
                String artistText = track.artist;
                String yearText = track.year;
                final boolean hasAlbum = albumText != null && albumText.length() > 0;
                final boolean hasArtist = artistText != null && artistText.length() > 0;
                final boolean hasYear = yearText != null && yearText.length() > 0;
                // The bracket is only opened when at least one of album, artist or year is
                // present, so a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    labelText += " (";
                    if (hasAlbum) {
                        labelText += albumText;
                        if (hasArtist) {
                            labelText += ", " + artistText;
                        }
                        if (hasYear) {
                            labelText += ", " + yearText;
                        }
                    } else {
                        if (hasArtist) {
                            labelText += artistText;
                            if (hasYear) {
                                labelText += ", " + yearText;
                            }
                        } else if (hasYear) {
                            labelText += yearText;
                        }
                    }
                    labelText += ")";
                }

                // Append the track's URI for remote tracks
                if (track.isRemote()) {
                    // The title is non-empty in this branch, so a space always separates it from
                    // the URI.
                    if (labelText.length() > 0) {
                        labelText += " ";
                    }
                    labelText += track.uri;
                }
            } else {
                // No track name
                labelText = "";
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    labelText = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, labelText);
    }

    // Try to set the ringtone, prompting for permission if necessary
    private void requestRingtonePermission(final int ringtoneType, final int tracKey) {

        // Store the ringtone request for use after being granted permission.
        pendingRingtoneType = ringtoneType;
        // The request is stored first so the asynchronous dialog, the permission prompt and
        // onRequestPermissionsResult can finish it later. ringtoneType is a REQUEST_SET_* code,
        // not a RingtoneManager type; the mapping happens in the switch at the end.
        pendingTrackIndex = tracKey;

        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only WRITE_EXTERNAL_STORAGE is checked here; the write-settings grant is checked by the
        // caller before this method is reached.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission to write to files.
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display confirmation dialog with explanation
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener, so which tells them
                                // apart. OK requests the permission with pendingRingtoneType as
                                // the request code, so onRequestPermissionsResult receives 1, 2 or
                                // 3; every other button clears the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User agreed in dialog
                                        ActivityCompat.requestPermissions(Audio269619.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Do nothing (Cancel)
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                // Closing the rationale dialog with Back or a touch outside also
                                // abandons the request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Audio269619.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // We already have permission
            switch (ringtoneType) {
                // Maps the request code to the RingtoneManager type; for example
                // REQUEST_SET_NOTIFICATION (2) becomes RingtoneManager.TYPE_NOTIFICATION. An
                // unknown code does nothing.
                case REQUEST_SET_RINGTONE:
                    setAsSound(tracKey, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(tracKey, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(tracKey, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request ran immediately, so nothing is left pending.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Load the playlist
    private void loadPlaylist(final long maxAge) {
        // Asks the playlist manager service to load the saved playlist file; maxAge is forwarded
        // unchanged. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
        // handled by PlaylistManagerReceiver.
        final Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269619.PlaylistManager.action.LOAD", null, this, Audio269619_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269619_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Show track info dialog
    @SuppressWarnings("deprecation")
    void showTrackInfo(final AudioItem track, final DownloadResult shoutcastInfo) {
        // Clearing the task and item first marks the lookup as finished before the UI work runs;
        // that work is posted to the handler so it runs on the main thread whichever thread calls
        // this method.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // The result is compared by reference with what DownloadResult.empty()
                    // returns, so only a non-null result other than that value fills in the stream
                    // status lines.
                    if (shoutcastInfo != null && shoutcastInfo != DownloadResult.empty()) {
                        final String newline = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // With a current song title the dialog title becomes the track title,
                            // two line separators, then the song title; without one it stays the
                            // plain track title.
                            trackInfoTitle = track.title + newline + newline + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // (status other than 0 counts as online), current and unique listeners,
                        // peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for this track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    // Set the repeat mode, persist it and show an optional prompt
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String prompt) {
        // The mode goes to the service, to the playlist and to the preferences, so the player, the
        // list and the next launch all agree.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // commit() writes synchronously, so the mode is stored before any later loadRepeatMode
        // call reads it.
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        // Menu selections pass a null prompt and stay silent; the repeat button passes text and
        // gets a toast.
        if (prompt != null && prompt.length() > 0) {
            if (prompt != null && prompt.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Audio269619.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(prompt);
                    toast.show();
                }
            }
        }
    }

    // Show a confirmation prompt with OK and Cancel buttons
    private void showConfirmDialog(final String prompt,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // The same click listener receives both buttons and tells them apart by the which
        // argument; the cancel listener covers Back and touches outside the dialog.
        new AlertDialog.Builder(Audio269619.this).setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Check whether a cached file exists on disk
    private boolean cachedFileExists(final String path) {
        // False when the cache service is not bound or the path is null or empty; otherwise the
        // cache path is mapped through getLocalPath and tested on disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getLocalPath(path)).exists();
    }

    private boolean isNewHtml(String html) {
        // True only for a non-null string that differs from lastBadHtml; with lastBadHtml null,
        // every non-null string counts as new.
        return html != null && !html.equals(lastBadHtml);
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
        // removeDialog also dismisses the dialog if it is showing, and the next showDialog goes
        // through onCreateDialog again, which inflates a fresh trackInfoView.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // Ask the user to allow modifying system settings
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackKey) {

        // Store the ringtone request for use after being granted permission.
        pendingRingtoneType = ringtoneType;
        // Stores the request, then explains why the system settings screen is needed; the grant is
        // read back in onActivityResult.
        pendingTrackIndex = trackKey;

        // Show an explanation to the user
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK opens the write-settings screen for this package with request code
                        // 50, which onActivityResult checks; any other button clears the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch the settings activity for our package
                                final Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" URI makes the settings screen open on this app's
                                // own entry instead of a list of apps.
                                settingsIntent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Do nothing (Cancel)
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Make the service use the given playlist, keeping its current track where possible
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // When the service has a playlist that is not this activity's, the new one is only handed
        // over if it has the same set of tracks; otherwise the method returns early and the
        // service keeps its playlist. With the same tracks, the new playlist takes over the
        // service's current track and playback state before it is given to the service.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // Returning here skips setPlaylist, so a service playing another screen's
                    // playlist is not interrupted.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when it still points at the
                    // item the service is playing; otherwise the item is searched in the new
                    // playlist, first as an item and then by URI. Example: the service index is -1
                    // and its current item sits at position 5 of the new list, so the new list's
                    // current index becomes 5.
                    int foundIndex = servicePlaylist.getCurrentIndex();
                    if (foundIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(foundIndex), audioService.getCurrentItem())) {
                        final AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            foundIndex = newPlaylist.indexOf(currentTrack);
                            if (foundIndex == -1) {
                                foundIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            foundIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(foundIndex)) {
                        newPlaylist.setCurrentIndex(foundIndex);
                    }
                }
                // The playback state is copied only when the service already had a playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    // Set the status text
    private void setStatusText(final String text) {
        // The view is looked up lazily because onStop and playTrack drop the cached reference; the
        // text is kept in the field so it can be saved and restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    // Play a track
    private void playTrack(final int playlistIndex) {
        // Make sure playlist is up-to-date
        if (playlist != null) {
            // The playlist's current index is set before playback starts, so the list shows the
            // selection even if no playback can start.
            playlist.setCurrentIndex(playlistIndex);
        }
        // The track is taken from the adapter; without an adapter, a track at that index, or a
        // bound service, nothing is played.
        final PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem track;
        if (recyclerAdapter != null) {
            track = (AudioItem) recyclerAdapter.getItem(playlistIndex);
        } else {
            track = null;
        }
        if (track != null && audioService != null) {
            // Make sure playlist is loaded
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);

            // start playback
            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio269619.this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlistIndex);
            // Playback is started by an intent carrying the track index; the playlist was handed
            // to the service just before, so the index refers to this activity's list.
            startService(intent);
            // Forces the next setStatusText to look the view up again.
            trackTitleView = null;  // to get the new service message after tapping on playlist
            // If the service is not bound, for example after onStop unbound it, the same play
            // intent is used to bind again.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Set as system sound (ringtone, notification, alarm)
    private void setAsSound(final int playlistIndex, final int ringtoneType) {

        // Checks run in order: external storage mounted, playlist present, valid index and item,
        // not a live stream, and telephony for ringtones. Only when all pass is SetRingtoneService
        // started with the item, the playlist folder and the RingtoneManager type; each failure
        // shows a toast instead.
        if (isExternalStorageMounted()) {

            AudioItem trackToSet = null;
            if (playlist != null) {

                if (playlist.isValidIndex(playlistIndex)) {
                    trackToSet = playlist.getItem(playlistIndex);
                }
                if (trackToSet != null) {

                    // A live stream cannot be set as any sound type; the toast names the type via
                    // soundTypeName.
                    if (trackToSet.type.isLiveStream()) {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are still allowed on devices without phone hardware.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {

                        // Start a service to perform the ringtone setting.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", trackToSet);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {

            // No external storage available. Display a toast.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Get a sound type name
    private String soundTypeName(final int type) {
        // Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and throws
        // IllegalArgumentException for anything else; setAsSound passes the type it was given,
        // which every caller in this class takes from those three constants.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Return the Analytics event name.
     *
     * @return Analytics event name
     */
    private static String analyticsEventName() {
        // Evaluates to "soundboard_event": "Soundboard" lower-cased plus "_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    // Expand the playlist, either for the first time or on a refresh
    private void expandPlaylist() {

        // Asks the playlist manager to rebuild the playlist from the four resource arrays and save
        // it to the JSON file afterwards; the result arrives as a PLAYLIST_EXPANDED or ERROR
        // broadcast.
        final Intent intent = new Intent(
                "com.dranenix.voicesofmlbb.Audio269619.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio269619_PlaylistManager.class);

        // The expander here gets no tracks, only the id, source, modes and class name; the track
        // data comes from the resource IDs sent in the intent.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269619/playlist_48";           // icon to use
        expander.source = Playlist.PlaylistSource.MANUAL;    // source of playlist
        expander.shuffleMode = currentShuffleMode();         // play order (sequential or random)
        expander.repeatMode = currentRepeatMode();           // repeat mode (off, one, or all)
        expander.className = getClass().getName();
        // The built playlist is passed through a static field of the manager rather than the
        // intent, and it is set before the service is started.
        Audio269619_PlaylistManager.setLoadedPlaylist(expander.build());

        // PlaylistManager service will populate a playlist from these resources:
        intent.putExtra(
                "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio269619_track_files);
        intent.putExtra(
                "com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio269619_track_titles);
        intent.putExtra(
                "com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio269619_track_descriptions);
        intent.putExtra(
                "com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio269619_track_types);

        // Save expanded playlist to this file (internal storage)
        intent.putExtra(
                "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME",
                "Audio269619_playlist.json");

        // yes, save the expanded playlist
        intent.putExtra(
                "com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // indicate expansion is happening; this will show the spinning progress indicator
        startService(intent);
        // The indicator stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop,
        // hides it; if the menu is not ready yet it is deferred through progressWhenReady.
        showRefreshAction();
    }

    // Set up the RecyclerView adapter with our playlist
    private void setupAdapter() {
        // Creates the adapter on the first call and afterwards only swaps its playlist, so scroll
        // state and the adapter object survive reloads.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,               // activity
                            this,               // item click listener
                            this,               // context menu listener
                            playlist,           // Playlist object has all the track information
                            R.layout.audio_list_row_audio269619    // Layout unique to Audio269619
                    )
            );
        } else {
            final PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        restoreScrollPosition();

        // Start a requested or pending playback once both playlist and service are ready
        if (playlist != null && audioService != null) {
            // A requested start only happens once both the playlist and the service exist; until
            // then onServiceConnected gets the chance.
            if (autoPlayTrack >= 0) {

                // Determine whether the loaded playlist differs from the service's playlist
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean sameSetOfTracks = playlist.isSamePlaylist(servicePlaylist);

                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !sameSetOfTracks): a stopped service always starts, a paused one only when it
                // holds other tracks, and a playing one never. Example: autoPlayTrack = 4 with the
                // service paused on this same list plays nothing, yet autoPlayTrack is still reset
                // to -1.
                if (audioService.isStopped()
                        || audioService.isPaused() && !sameSetOfTracks) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (pendingAutoPlay) {

                // Determine whether the loaded playlist differs from the service's playlist
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean sameSetOfTracks = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped()
                        || audioService.isPaused() && !sameSetOfTracks) {
                    playTrack(0);
                }
            }
            // Cleared once the playlist and service are both ready, whether or not playback was
            // started.
            pendingAutoPlay = false;
        }
    }

    // Get the current shuffle mode (fixed to sequential; the fallbacks never run)
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode playMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    // Get the current repeat mode
    private Playlist.RepeatMode currentRepeatMode() {
        // The stored preference wins; the playlist, then the service, then OFF are used only when
        // loadRepeatMode returns null, which happens only without a SharedPreferences object.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Load the persisted repeat mode
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            // A missing entry defaults to the name of OFF, so a first launch reads RepeatMode.OFF.
            final String repeatMode = settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            return Playlist.RepeatMode.valueOf(repeatMode);
        }
        return null;
    }

    // Restore the list position
    private void restoreScrollPosition() {
        // getPreferences gives this activity's own private preferences, separate from the
        // PREFS_NAME file used for the repeat mode.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            final int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Save the state of the list
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; RecyclerView.NO_POSITION (-1) means no row is
            // fully visible, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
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

    // Indicate whether the service is playing our playlist
    private boolean isPlayingPlaylist() {
        // True only when the service is bound, this activity has a playlist, and the service holds
        // the same set of tracks.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Indicate whether we may modify the user's ringtone settings
    private boolean canWriteSettings() {
        // From API 23 on, changing system sounds needs the special write-settings grant, which
        // only the user can give in system settings; earlier versions grant it at install time.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            // Permission was granted when app was installed.
            return true;
        }
    }

    // Does device have telephony?
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only a phone type of
        // PHONE_TYPE_NONE returns false.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    // Is external storage mounted?
    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts, which means readable and writable; a read-only
        // mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Show the menu progress indicator
    private void showRefreshAction() {
        // Expanding the refresh item's action view shows the progress indicator; without the item
        // the request is remembered and started from onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // Menu item not available yet - start when it is created
            progressWhenReady = true;
            return;
        }
        progressWhenReady = false;
    }

    // Hide the menu progress indicator
    private void hideRefreshAction() {
        // Clears any deferred request too, so a later onCreateOptionsMenu does not start the
        // indicator again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // Save the current playlist
    private void savePlaylistState() {
        final Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269619.PlaylistManager.action.SAVE", null, this, Audio269619_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269619_playlist.json");    // playlist name
        // The playlist is passed through the manager's static field instead of the intent, as in
        // expandPlaylist.
        Audio269619_PlaylistManager.setLoadedPlaylist(playlist);                     // stashed in static instead of Intent
        startService(intent);
    }

    // PlaylistAdapter.ItemClickListener
    @Override
    public final void onItemClick(final int trackIndex) {
        // Negative indexes are ignored before anything is played or logged.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
        // One analytics event per play from a list tap; the play button and the context menu log
        // the same event.
        Analytics.logEvent("Soundboard", "Play", "Audio269619");
    }

    // PlaylistAdapter.ContextMenuListener
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int playlistIndex) {
        // Every entry uses the playlist index as its item ID, which onContextItemSelected reads
        // back; an invalid index or missing playlist adds nothing.
        final AudioItem track;
        if (playlist != null && playlist.isValidIndex(playlistIndex)) {
            track = playlist.getItem(playlistIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the check
            // setAsSound makes later.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_ITEM,
                        playlistIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU_ITEM,
                        playlistIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_MENU_ITEM,
                        playlistIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_ITEM,
                        playlistIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Get the activity title used in analytics.
     *
     * @return analytics activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269619_activity_title);
    }

    /**
     * Get the activity type for analytics.
     *
     * @return String constant indicating activity type for analytics
     */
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
        // The names come from a string array resource, not from code.
        String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Is the parent activity reachable with an Up intent?
     *
     * @return true if the parent activity is reachable
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Should the toolbar be shown?
     *
     * @return true to show the toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;  // Toolbar is always enabled on this activity
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. The grant is read
        // from canWriteSettings() rather than resultCode; when granted, the stored request
        // continues with the storage permission step, otherwise it is abandoned.
        if (requestCode == 50) {
            // User is returning from the write settings configuration activity
            if (canWriteSettings()) {
                // Permission is now granted; continue with the pending request.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    // Both pending fields must still be set; a request that was already cleared is
                    // not resumed.
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Set all our request information to undefined.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the player control buttons.
     *
     * @param v the View that was clicked
     */
    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view ID; a click on any other view does nothing.
        if (v == null) {
            return;
        }
        final int id = v.getId();
        // Play hands this activity's playlist to the service and plays its current index, or index
        // 0 when there is no playlist; nothing happens until the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                // Make sure playlist is loaded
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                // start playback
                final Intent intent = new Intent(audioService.getPlayAction(), null, Audio269619.this, audioService.getClass());
                final int playlistIndex;
                if (playlist != null) {
                    playlistIndex = playlist.getCurrentIndex();
                } else {
                    playlistIndex = 0;
                }
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlistIndex);
                // The player-type extra is fixed to 1, the same value this class assigns to
                // audioService.playerType.
                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269619");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // play/pause by intent
                final Intent intent = new Intent(audioService.getPauseAction(), null, Audio269619.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // stop by intent
                final Intent intent = new Intent(audioService.getStopAction(), null, Audio269619.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list it moves to the previous track itself;
            // otherwise only the local selection moves and the list is redrawn to show it.
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, Audio269619.this, audioService.getClass());
                startService(intent);
            } else {
                // not playing our playlist; move the selection back
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio269619.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as the previous button: the service advances when it plays this list,
            // otherwise the selection moves with AdvanceReason.MANUAL.
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, Audio269619.this, audioService.getClass());
                startService(intent);
            } else {
                // not playing our playlist; move the selection forward
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio269619.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // off -> on
                final Playlist.ShuffleMode shuffleType = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                // on -> off
                final Playlist.ShuffleMode shuffleType = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // off -> once -> loop -> off -> ...
            final Playlist.RepeatMode mode = currentRepeatMode();
            // The mode is read from preferences, so the cycle continues from the persisted value.
            // Example: stored ONE_TRACK becomes ALL_TRACKS and shows the "repeating all songs"
            // toast.
            switch (mode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        // An item ID of -1 carries no playlist index and goes straight to the superclass.
        if (item.getItemId() != -1) {
            AudioItem track;
            int playlistIndex;
            Intent intent = null;
            // The group picks the action and the item ID is the playlist index; handled groups
            // return true even when a disabled flag or a missing playlist means nothing happens.
            switch (item.getGroupId()) {
                case RINGTONE_MENU_ITEM:
                    if (ringtoneEnabled) {
                        // Two stages: without the write-settings grant the user is sent to system
                        // settings first, and onActivityResult later calls
                        // requestRingtonePermission; with the grant the storage permission step
                        // runs at once.
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_RINGTONE, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, item.getItemId());
                        }
                    }
                    break;
                case NOTIFICATION_MENU_ITEM:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_NOTIFICATION, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, item.getItemId());
                        }
                    }
                    break;
                case ALARM_MENU_ITEM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_SET_ALARM, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, item.getItemId());
                        }
                    }
                    break;
                case SHARE_MENU_ITEM:
                    if (shareEnabled) {
                        playlistIndex = item.getItemId();
                        if (playlist != null) {
                            track = playlist.getItem(playlistIndex);
                            if (track != null) {
                                // When the label is empty the share text falls back to the theme
                                // name; sharing starts only when an intent was built.
                                String msg = buildTrackLabel(track);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(Audio269619.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio269619.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case TRACK_INFO_MENU_ITEM:
                    // Show track information (title, album, artist, year, description)
                    playlistIndex = item.getItemId();
                    if (playlist != null) {
                        AudioItem lastTrackItem = playlist.getItem(playlistIndex);
                        if (lastTrackItem != null) {
                            // The item is stored before showDialog because onPrepareDialog for the
                            // progress dialog reads trackInfoItem to start the lookup.
                            trackInfoItem = lastTrackItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case DOWNLOAD_AND_PLAY_MENU_ITEM:
                    // Download the track and play it when the download completes
                    playlistIndex = item.getItemId();
                    if (playlist != null) {
                        track = playlist.getItem(playlistIndex);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Builds a PLAY intent for the service that the cache service fires
                            // once the download finishes; it carries the index, player type,
                            // playlist id, manager prefix, title, and a nested PendingIntent that
                            // reloads the playlist first.
                            final int playRequestCode = IdGenerator.nextId();
                            final Playlist currentPlaylist = playlist;
                            final String trackTitle = track.title;
                            final Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", playlistIndex);
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio269619_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", trackTitle);
                            }
                            final Intent loadIntent = Audio269619_PlaylistManager.createLoadIntent(this,
                                    "Audio269619_playlist.json");
                            // Each PendingIntent gets a fresh request code from IdGenerator; with
                            // flags 0 the platform would otherwise return an existing matching
                            // PendingIntent that keeps its old extras.
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            final PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent with the autoplay flag and
                                // the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(track.uri, false, true, autoplayIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Soundboard", "Play", "Audio269619");
                            } else {
                                Toast.makeText(Audio269619.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_MENU_ITEM:
                    // Download the track without playing it
                    playlistIndex = item.getItemId();
                    if (playlist != null) {
                        track = playlist.getItem(playlistIndex);
                        // Only cacheable, non-live tracks are downloaded; downloading without
                        // playing goes through download() or a DOWNLOAD intent with autoplay
                        // false.
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (cacheService == null) {
                                final Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(track.uri);
                            }
                        }
                    }
                    break;
                case CANCEL_DOWNLOAD_MENU_ITEM:
                    playlistIndex = item.getItemId();
                    // Cancelling needs the bound cache service; without it the selection is
                    // ignored.
                    if (playlist != null && cacheService != null) {
                        track = playlist.getItem(playlistIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case PAUSE_MENU_ITEM:
                    // If current track is from our playlist, pause it
                    playlistIndex = item.getItemId();
                    // Pause and stop act only on the current track of this playlist while the
                    // service holds it, so the long-press menu of another row cannot pause
                    // unrelated playback.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())         // current playlist
                            && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, Audio269619.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case STOP_MENU_ITEM:
                    // If current track is from our playlist, stop it
                    playlistIndex = item.getItemId();
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())         // current playlist
                            && playlist.isCurrentIndex(playlistIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, Audio269619.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case SEEK_TO_BEGIN:
                    // Seek to beginning
                    playlistIndex = item.getItemId();
                    if (audioService != null && playlist != null) {
                        boolean updateUi = false;
                        // For the current track of this list the player seeks to 0 and the stored
                        // cache progress is reset; for any other track only the stored progress is
                        // reset, which needs the bound cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())         // current playlist
                                && playlist.isCurrentIndex(playlistIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setCacheProgress(playlist.getUri(playlistIndex), 0);
                            }
                            updateUi = true;
                        } else if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(playlistIndex), 0);
                            updateUi = true;
                        }
                        // The list is redrawn only when a progress value actually changed.
                        if (updateUi) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_CACHE_MENU_ITEM:
                    playlistIndex = item.getItemId();
                    if (playlist != null) {
                        track = playlist.getItem(playlistIndex);
                        if (track != null) {
                            // Without a bound cache service the deletion is sent as a DELETE
                            // intent carrying the track URI.
                            if (cacheService == null) {
                                final Intent deleteIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCache(track.uri);
                            }
                        }
                    }
                    break;
                case PLAY_MENU_ITEM:
                case STREAM_MENU_ITEM:
                    // Play and stream both go through playTrack, which decides how the service
                    // plays the item.
                    playTrack(item.getItemId());
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269619");
                    break;
                default:
                    // Unknown groups go to the superclass; every handled group falls through to
                    // return true.
                    return super.onContextItemSelected(item);
            }
        } else {
            // item ID is -1
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager registers and unregisters the three receivers in onStart and
        // onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);  // get instance of local broadcast manager

        // Set the toolbar title
        setToolbarTitle(R.string.Audio269619_activity_title);

        // Set main view layout
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, which lets it skip relayout of the whole
        // list on item updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }

        // Handle bundle
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A lookup that was running when the activity was saved is treated like a showing
                // dialog, so the playlist below is loaded with a maximum age of 0.
                wasShowingTrackInfo = true; // show progress dialog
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
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get Intent extras
        final Intent intent = getIntent();
        if (intent != null) {
            // A track index in the launching intent is played once the playlist and service are
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Playlist setup
        if (!Audio269619_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check for expandable playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio269619_track_types,
                    R.array.Audio269619_track_files);
            // An expandable playlist is loaded from its saved file and expanded if the manager
            // reports it missing; otherwise the list is built here without any broadcast round
            // trip.
            if (playlistExpandable) {
                // Load the saved playlist; it is expanded if missing
                needRefreshAction = true;
                // A normal launch passes ONE_DAY_MILLIS (86,400,000 ms); a launch that restores
                // the track-info dialog or its lookup passes 0.
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? ONE_DAY_MILLIS : 0L);  // 1 day limit on saved playlist
            } else {
                // Build the playlist directly from the resource arrays
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269619/playlist_48";           // icon to use
                // Tracks are added from four parallel resource arrays: files, titles, descriptions
                // and types.
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                        this,                            // context
                        R.array.Audio269619_track_files,
                        R.array.Audio269619_track_titles,
                        R.array.Audio269619_track_descriptions,
                        R.array.Audio269619_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.className = getClass().getName();
                // The playlist is complete at once, so the adapter is set up immediately.
                playlist = resourceExpander.build();
                setupAdapter();
            }
        } else {

            // We are loading or expanding a saved playlist
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability; after recreation the flags restored
                // from the bundle are kept. The chained assignment sets both flags to the same
                // value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio269619_track_types,
                        R.array.Audio269619_track_files);
            }
            // An expansion already in progress shows the indicator; its end is reported by
            // broadcast.
            if (Audio269619_PlaylistManager.isExpanding(this)) {
                // We're in the middle of expanding
                showRefreshAction();
            }
        }

        // Set hardware volume keys to control media volume, not ringer volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show content ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save activity's starting rotation
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Recorded once per activity instance; after a rotation the new instance records the new
        // rotation.
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        final Dialog dialog;
        switch (id) {
            // Managed dialogs are built once per ID here and reused; onPrepareDialog fills them on
            // every show.
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // user tapped OK
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // user canceled the dialog
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // An indeterminate progress dialog shown while a track-info task runs.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog, so the next
                        // show prepares a fresh lookup; with no task running, cancelling only
                        // closes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Show or hide share button on toolbar
        if (shareVisible) {
            // The share item is pinned to the toolbar when shareVisible is set and removed from
            // the menu otherwise.
            final MenuItem shareItem = menu.findItem(R.id.share);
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

        // Show or hide refresh button on toolbar
        if (needRefreshAction) {
            // The refresh item is kept only when needed, and a progress request made before the
            // menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Clearing the field makes showRefreshAction and hideRefreshAction skip the removed
            // item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called when the delayed ad load happens; shows the content ad.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show content ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stop playback unless the activity is being recreated
        if (audioService != null && !configChanging) {
            // Playback is stopped only when the activity is finishing, not when it is being
            // recreated; configChanging tells the two apart.
            if (audioService.isPlaying()) {
                final Intent intent = new Intent(audioService.getStopAction(), null, Audio269619.this, audioService.getClass());
                startService(intent);
            }
        }
        // On exit cancel song info metadata loader if it's running
        if (trackInfoTask != null) {
            // A running lookup is cancelled so its callback does not reach a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        // Repeat entries need a loaded playlist and are reported unhandled without one; unhandled
        // items go to the superclass.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.goto_current_track:
                // This entry always shows the "no current track" toast.
                Toast.makeText(Audio269619.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so setupAdapter can restore it
                // when the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269619");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio269619.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String msg = "";
                // When the service is active its now-playing text is used unless it equals the "no
                // track" placeholder, and the URI of a remote item is appended. Otherwise the
                // local current track's label is used, and an empty message falls back to the
                // theme name.
                if (audioService != null && audioService.isActive()) {
                    final String trackLabel = audioService.getNowPlayingText();
                    if (trackLabel != null && trackLabel.length() > 0 && !trackLabel.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackLabel);
                    }
                    final AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildTrackLabel(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor));
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            // Unhandled
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Stops playback when the activity loses focus without a rotation,
     * and saves the list position.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Playback stops when the screen loses the foreground with an unchanged rotation; a
        // changed rotation means the activity is being recreated, so playback continues.
        if (audioService != null && audioService.isPlaying()) {
            // Only stop if the rotation didn't change.
            final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null && startRotation == display.getRotation()) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio269619.this, audioService.getClass());
                startService(intent);
            }
        }

        // Save list state
        saveScrollPosition();
        // Reset here because onRetainCustomNonConfigurationInstance runs after onPause; a
        // configuration change sets the flag again before onDestroy.
        configChanging = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Show the track's information (if we have any)
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            // The title falls back to the "no title" string when empty; each later section is
            // shown only with non-empty text.
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Artist (hide if not set)
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Heading, divider and text are shown or hidden together; the same pattern repeats for
            // album, year, stream status and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // Album (hide if not set)
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            // Year (hide if not set)
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            // Shoutcast info (if set)
            View linksHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View linksDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView linksTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // The stream status text is set only by showTrackInfo for live streams with a lookup
            // result; other tracks hide this section.
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (linksHeading != null) {
                    linksHeading.setVisibility(View.VISIBLE);
                }
                if (linksDivider != null) {
                    linksDivider.setVisibility(View.VISIBLE);
                }
                if (linksTextView != null) {
                    linksTextView.setText(trackInfoShoutcast);
                    linksTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (linksHeading != null) {
                    linksHeading.setVisibility(View.GONE);
                }
                if (linksDivider != null) {
                    linksDivider.setVisibility(View.GONE);
                }
                if (linksTextView != null) {
                    linksTextView.setVisibility(View.GONE);
                }
            }

            // Description (hide if not set)
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The saved scroll offset applies only when a description is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once would be limited by the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                // Restore the saved scroll position of the info
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Kick off a track info task; it closes the progress dialog when done
            final AudioItem track = trackInfoItem;
            // Picks the lookup for the track type: stream metadata for live streams, asset
            // metadata for asset files, and stream metadata by URI for every other track. Each
            // task reports back through a callback that ends with removing the progress dialog.
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // streaming track - try to get shoutcast info
                    if (isNewHtml(track.uri)) {
                        // The URI differs from lastBadHtml, so the stream is queried; otherwise
                        // the dialog opens at once with no stream status.
                        trackInfoItem = track;
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackLoadListenerAdapter(this, track));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{track.uri});
                    } else {
                        // This page gave no Shoutcast info last time; skip fetching it again
                        showTrackInfo(track, DownloadResult.empty());
                    }
                } else {
                    // non-streaming track
                    trackInfoItem = track;
                    final TrackInfoCallback trackInfoListener = new Audio269619TrackInfoReadyCallback(this, track);
                    if (track.isAsset()) {
                        // get info from asset metadata
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = assetTrackInfoTask;
                        try {
                            String fileName = track.uri;
                            final String assetFolderName = playlist.folder;
                            // Asset tracks live under the playlist's folder when it has one.
                            // Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
                            if (assetFolderName != null && !"".equals(assetFolderName)) {
                                fileName = assetFolderName + "/" + fileName;
                            }
                            // openFd throws IOException for a missing asset or one that cannot be
                            // opened as a file descriptor.
                            final AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetTrackInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // On failure the lookup state is cleared and the progress dialog is
                            // removed by a posted runnable, so the removal happens after the
                            // dialog being prepared has been shown.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        // get info from stream metadata
                        StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(trackInfoListener);
                        trackInfoTask = streamTrackInfoTask;
                        streamTrackInfoTask.execute(new String[]{track.uri});
                    }
                }
            } else {
                // No track item - dismiss
                if (handler != null) {
                    // Without an item there is nothing to look up, and the dialog is removed the
                    // same deferred way.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * onPrepareOptionsMenu
     *
     * @param menu a Menu object that has been sent
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // OFF is the default checked entry when the submenu or a mode cannot be found.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        // repeat
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                // The checked entry follows the persisted repeat mode, so it matches what the
                // repeat button and setRepeatMode last wrote.
                repeatMode = currentRepeatMode();

                // Check the menu item to show the repeat mode selected
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem repeatModeItem = repeatSubMenu.findItem(repeatMenuItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        // Pass on the menu to the superclass
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the result from requesting the storage permission.
     * Empty result arrays mean the request was cancelled.
     *
     * @param requestCode  The request code passed to requestPermissions.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request codes 1 to 3 come from the sound-setting flow. An empty grant array means the
        // prompt was cancelled, and it and a denial both do nothing; the pending request is
        // cleared afterwards in every case, including the default path.
        switch (requestCode) {

            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Return the request state to none
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On restart, re-expand or reload an expandable playlist depending on its saved status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed: EXPANDED status expands again, SAVED reloads
        // with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio269619_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload, refreshing the playlist if it is older than a day
                loadPlaylist(ONE_DAY_MILLIS);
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
        // Flag a configuration change so playback isn't stopped
        configChanging = true;
        // The flag is set before the superclass returns its retained object, so the onDestroy that
        // follows keeps playback going.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate; the item is stored only while a lookup runs.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // it is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Service binding and receivers are set up here and released in onStop, so they exist only
        // while the activity is visible.
        super.onStart();

        // Player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the soundboard service if not already bound
        if (!audioBound && !audioBindRequested) {
            // Set flag so we don't bind again before the connection is made
            audioBindRequested = true;
            // Binding with BIND_AUTO_CREATE creates the soundboard service if needed; the
            // connection callback then hands over the playlist.
            final Intent audioIntent = new Intent(
                    "com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            audioIntent.putExtra(
                    "com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from AudioService
        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track and error broadcasts all go to one
            // receiver, which ignores them unless the service plays this playlist.
            final IntentFilter intentFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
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

        // Register for broadcasts from SetRingtoneService
        if (setRingtoneReceiver == null) {
            final IntentFilter ringtoneIntentFilter = new IntentFilter(SetRingtoneReceiver.BROADCAST_RINGTONE_SET);
            ringtoneIntentFilter.addAction(SetRingtoneReceiver.BROADCAST_ERROR);
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Register for broadcasts from Audio269619_PlaylistManager
        if (playlistManagerReceiver == null) {
            // Loaded, not-loaded, saved, expanded and error broadcasts from this screen's playlist
            // manager.
            final IntentFilter playlistIntentFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.dranenix.voicesofmlbb.Audio269619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.dranenix.voicesofmlbb.Audio269619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.dranenix.voicesofmlbb.Audio269619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.dranenix.voicesofmlbb.Audio269619.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        // Teardown mirrors onStart, so the next onStart binds and registers again from a clean
        // state.
        super.onStop();

        // Save playlist state if it is expandable and not already being saved or expanded
        if (playlistExpandable && !Audio269619_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is already saving or expanding.
            savePlaylistState();
        }

        // Stop cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service
        if (audioBound) {
            // Both flags are cleared so onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // Unregister from broadcasts from AudioService
        if (audioServiceReceiver != null) {
            // Each receiver field is cleared after unregistering, because onStart registers only
            // when the field is null.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister from broadcasts from the playlist manager
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Abandon references to views
        trackTitleView = null;
        // Views are dropped and looked up again on next use.
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int startColor, final int endColor) {
        // A start colour of -1 is ignored and the previous toolbar colour kept.
        if (startColor != -1) {
            toolbarColor = startColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Stop playback unless the activity is being recreated
        if (audioService != null && !configChanging) {
            // Leaving through Home or a similar action stops playback unless the activity is only
            // being recreated.
            if (audioService.isPlaying()) {
                final Intent intent = new Intent(audioService.getStopAction(), null, Audio269619.this, audioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base activity's content-view step.
        setContentView(R.layout.audio_main);
    }

    /**
     * SetRingtoneReceiver
     * <p/>
     * This BroadcastReceiver receives completion and error messages from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both action strings share this prefix; onStart registers the receiver for exactly these
         * two actions.
         */
        private static final String BASE = "com.dranenix.voicesofmlbb.SetRingtoneService.";

        // Broadcast indicating the service has completed its work
        public static final String BROADCAST_RINGTONE_SET =
                BASE + "RINGTONE_SET";

        // Broadcast indicating an error has occurred
        public static final String BROADCAST_ERROR =
                BASE + "ERROR";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The action is read, but neither the completion nor the error broadcast changes the
            // screen.
            final String action = intent.getAction();

            // Both messages are received but not acted upon
            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_ERROR.equals(action);
            }
        }
    }

    // BroadcastReceiver for receiving messages from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Loaded: adopt the playlist, keeping the persisted repeat mode and the shuffle mode,
            // hand it to the service, refresh the adapter and save it. Not loaded: expand from
            // resources. Expanded: the same as loaded but without saving again. Error: hide the
            // indicator when expansion failed.
            if ("com.dranenix.voicesofmlbb.Audio269619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Determine whether the service has no playlist or the same one as ours
                boolean sameSetOfTracks = false;
                // Computed before the playlist field is replaced, so it compares the service with
                // the previous playlist; false while the service is unbound.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameSetOfTracks = true;
                }

                // Use the loaded playlist, keeping the current repeat and shuffle modes
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode playMode = currentShuffleMode();
                // The playlist is read from the manager's static field; nothing changes when it is
                // null.
                final Playlist loadedPlaylist = Audio269619_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    // syncServicePlaylist runs before setupAdapter, so any autoplay started there
                    // uses a service that already holds the new playlist.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylistState();
                    if (sameSetOfTracks) {
                        // audioService is non-null here, because sameSetOfTracks can only be true
                        // when the service was bound.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

            } else if ("com.dranenix.voicesofmlbb.Audio269619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand in background
                expandPlaylist();

            } else if ("com.dranenix.voicesofmlbb.Audio269619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Determine whether the service has no playlist or the same one as ours
                boolean sameSetOfTracks = false;
                // Same check as for the loaded case, made before the field is replaced.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sameSetOfTracks = true;
                }

                // Use the newly-expanded playlist, keeping the current repeat and shuffle modes
                final Playlist.RepeatMode repeatMode = currentRepeatMode();
                final Playlist.ShuffleMode playMode = currentShuffleMode();
                final Playlist loadedPlaylist = Audio269619_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    // No save follows, because the expand request asked the manager to save after
                    // expanding.
                    setupAdapter();
                    if (sameSetOfTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Ends the progress indicator started by expandPlaylist.
                hideRefreshAction();

            } else if ("com.dranenix.voicesofmlbb.Audio269619.PlaylistManager.broadcast.ERROR".equals(action)) {

                final String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name; only ERROR_EXPANDING changes anything.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    // AudioCacheService Intent receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Only handle events if our playlist is active
            if (!isPlayingPlaylist()) {
                // Broadcasts about another screen's playlist are ignored, so this list does not
                // show foreign progress or errors.
                return;
            }

            // A state change redraws the list so the adapter can update the play and pause icons.
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {

                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // Ask the adapter to update the play/pause icons.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
			// The seek bar is dropped in onStop, so it is looked up again on the first position
			// update after a restart.
			if (seekBar == null) {
				seekBar = (SeekBar) findViewById(R.id.seekbar);
			}

                // Update the seek bar position
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                    	// The maximum is reset from the service's duration on every update, so a
                    	// track change also updates the bar's range.
                    	seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(seekPos);

                    // Update the current time
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPos));
                    }
                }

            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {

                // An error message replaces the track title text and is saved with the instance
                // state.
                final String errorMsg = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setStatusText(errorMsg);
                }
            }
        }
    }

    // SyncCacheTask brings the cache states of the playlist's tracks in line with the files and the player.
    final class SyncCacheTask extends AsyncTask {
        /**
         * The audio field must be set before execute, since doInBackground reads the activity's
         * playlist and services through it from a background thread.
         */
        Audio269619 audio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns true when any cache entry changed, so onPostExecute knows whether to redraw
            // the list.
            final Playlist currentPlaylist = audio.playlist;
            // Track if there is a change in cached files and queued items.
            boolean changed = false;
            // Runs only with both a playlist and a bound cache service; otherwise it reports no
            // change.
            if (currentPlaylist != null && audio.cacheService != null) {
                // See if caching and auto-download are enabled.
                final boolean cachingEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    // Check if the service is playing the activity's playlist
                    final boolean isServicePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service plays another list, currentTrack is AudioItem.empty();
                    // isCurrentTrack is then never used alone, because both later checks also test
                    // isServicePlaylist.
                    final AudioItem currentTrack = isServicePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = audio.playlist.size();
                    // The loop checks isCancelled() on every item, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String mp3Filename = audioItem.uri;
                        final boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                        if (audio.cacheService.isInCache(mp3Filename)) {
                            final CacheItem cacheItem = audio.cacheService.getCacheItem(mp3Filename);
                            // An entry marked downloaded is unmarked when caching is off or its
                            // file is gone. An entry in the DOWNLOADED state without the flag is
                            // marked downloaded if the file exists, and reset to NONE otherwise.
                            if (cacheItem.downloaded) {
                                if (!(cachingEnabled && audio.cachedFileExists(cacheItem.fileName))) {
                                    audio.cacheService.markDownloaded(mp3Filename, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cachingEnabled && audio.cachedFileExists(cacheItem.fileName)) {
                                    audio.cacheService.markDownloaded(mp3Filename, true);
                                } else {
                                    audio.cacheService.setCacheStatus(mp3Filename, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a queued cacheable non-live track is
                            // downloaded now; a PLAYING or STREAMING entry that is not the
                            // service's current track of this list becomes STOPPED.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    audio.cacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isServicePlaylist || !isCurrentTrack)) {
                                audio.cacheService.setCacheStatus(mp3Filename, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (isServicePlaylist && isCurrentTrack) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.cacheService.setCacheStatus(mp3Filename, CacheItem.CacheState.STREAMING);
                                } else {
                                    audio.cacheService.setCacheStatus(mp3Filename, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                // A current track that is neither playing nor paused keeps its
                                // entry and does not count as a change.
                                if (!audio.audioService.isPaused()) {
                                    continue;
                                }
                                audio.cacheService.setCacheStatus(mp3Filename, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run; entries not in the cache, or
                    // already consistent, are skipped without counting a change.
                    final int trackCount = audio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        final String mp3Filename = audioItem.uri;
                        if (!audio.cacheService.isInCache(mp3Filename)) {
                            continue;
                        }
                        final CacheItem cacheItem = audio.cacheService.getCacheItem(mp3Filename);
                        if (cacheItem.downloaded) {
                            if (cachingEnabled && audio.cachedFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            audio.cacheService.markDownloaded(mp3Filename, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cachingEnabled && audio.cachedFileExists(cacheItem.fileName)) {
                                audio.cacheService.markDownloaded(mp3Filename, true);
                            } else {
                                audio.cacheService.setCacheStatus(mp3Filename, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService audioCacheService = audio.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed; the list is redrawn only when something
            // changed, the task was not cancelled and the list view still exists.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && audio.recyclerView != null) {
                final RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
