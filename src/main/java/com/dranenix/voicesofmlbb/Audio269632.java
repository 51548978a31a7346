/*
 * Runs a soundboard screen that lists audio tracks in a RecyclerView and drives a bound playback
 * service and a cache service from the list, the transport buttons and per-row context menus. The
 * playlist is built directly from resource arrays, or it is loaded, expanded and saved by a
 * separate playlist manager service; the results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps in the new playlist, hands it to the playback service and
 * refreshes the adapter. Setting a track as a ringtone, notification or alarm sound carries
 * pendingPermissionType and pendingTrackIndex across permission dialogs and their result
 * callbacks. Track-info fields and several flags are written in onSaveInstanceState and read back
 * in onCreate, so a recreated activity can show the same dialog again. onStart binds the service
 * and registers receivers, and onStop undoes both; a pending auto-play is consumed by whichever of
 * onServiceConnected or refreshList first has both a playlist and a service.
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
 * Acts as the click listener for the transport buttons and as the adapter's callback for row taps
 * and row context menus, so all user input on this screen arrives through onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio269632 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Parent activity helper

    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

    private static boolean sFirstRun = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the adapter shows; it is replaced wholesale by the manager broadcasts, by the
     * directly built list in onCreate, or by the service's own instance when isSamePlaylist says
     * they match.
     */
    private Playlist playlist;
    private PlaylistHolder playlistLoader;
    private int toolbarColor;
    /**
     * Stays -1 until onCreate reads the display rotation; onPause compares it with the current
     * rotation to tell a rotation apart from really leaving the screen.
     */
    private int startRotation = -1;
    /**
     * Created once and reused, so a new repeat-mode message replaces the text of the toast already
     * showing instead of queueing another one.
     */
    private Toast statusToast = null;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state so a recreated activity keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays need the playlist manager; it gates saving in onStop and the
     * reload or re-expansion in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Records a progress request made before the menu exists, so onCreateOptionsMenu can expand
     * the refresh item once it has been inflated.
     */
    private boolean startProgressWhenReady;
    private LocalBroadcastManager broadcastManager;

    // Swatch color used for the share text.
    int colorSwatch = -1;
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    // The current status text.
    private String statusText;
    // The player type from the podcast preferences.
    private PlayerType playerMode = PlayerType.STREAM;
    // The bound playback service.
    private AudioService audioService;
    // A track to set as a sound after getting the storage permission.
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType this describes one waiting set-as-sound request; -1 in
     * both means none, and every dialog button, cancel and result path puts them back to -1 once
     * the request is settled.
     */
    private int pendingTrackIndex = -1;
    // The item for which we're getting the track info.
    AudioItem pendingItem;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; it is saved with the
     * instance state so onCreate knows the dialog was open.
     */
    boolean showingTrackInfo;
    // The view in the scrollable track info dialog.
    private View trackInfoView;
    // Track info values. Saved so we can reset them if there is a rotation.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Task for getting track or stream info.
    TrackInfoTask trackInfoTask;
    // The last URL for which no stream info was found.
    volatile String lastBadHtml;
    // Use during configuration changes to shut down properly.
    private boolean configChanging;
    // Service connection and service for playback (for tracks).
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read through its reference;
            // if that yields null, audioService stays null and the playlist sync below is skipped.
            ServiceBinder audioServiceBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioServiceBinder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                // See if the service has a playlist that we should use.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced with ours. A non-empty one is
                // only adopted when isSamePlaylist says it is this playlist, so binding never replaces a
                // different playlist the service is already playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service does not have a valid playlist. Send it our playlist.
                    audioService.setPlaylist(playlist);
                    // Every place that hands this activity's playlist to the service writes
                    // playerType = 1 and turns auto-play off, matching the PLAYER_TYPE extra of 1
                    // sent in the play intents.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // Service has a valid playlist. Use it if it is the same as ours.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's own instance means the current index and item
                        // that the service advances are the ones the list draws, rather than a
                        // separate copy that would fall out of step.
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the start intent wins over the generic pending auto-play;
                // for AutoPlayTrack = 3 this plays row 3 and then clears both markers, so
                // refreshList will not start playback a second time.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    /**
     * Set before every bindService call so onStart does not bind a second time while a connection
     * is still on its way; onStop clears it together with serviceBound after unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * These four flags each gate both the adding of a context-menu entry in
     * onCreateItemContextMenu and the handling of that entry in onContextItemSelected, for
     * ringtone, notification, alarm and share in that order.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareOptionVisible = false;
    // Cache service.
    private AudioCacheService cacheService;
    /**
     * Set on connect and cleared on disconnect of cacheConnection; cacheService itself keeps its
     * reference after a disconnect.
     */
    private boolean cacheBound;
    private PlaylistCacheTask cacheTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder audioCacheServiceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) audioCacheServiceBinder.serviceReference.get();
            cacheBound = true;
            // On every connect the cache service is pointed at the shared cache file and then
            // asked to merge this screen's own cache file into it and delete it, so the merge step
            // runs on each bind.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio269632_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops the playlist loader reference.
            playlistLoader = null;
        }
    };
    /**
     * Created with no looper argument, so it is bound to the thread that builds the activity;
     * runnables posted from lookup callbacks therefore run on the UI thread, where dialogs may be
     * shown.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Each tick applies the current timeBlinkVisible value and then flips it, so successive runs
     * alternate between hiding and showing the elapsed-time label.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    private boolean timeBlinkVisible = false;

    private SeekBar seekBar;
    private TextView currentTimeView;

    // The status text view.
    private TextView titleView;
    // Runnable for updating the progress position.
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position, moves the seek bar and elapsed-time label, and posts itself
        // again one second later only while the service reports playing; once playback stops the
        // chain ends until something posts it again.
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // A position of -1 means the service has nothing loaded; the seek bar is still set to
            // that value and the label shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    // The label is looked up lazily and cached, because it may not be in the
                    // layout when the runnable first runs.
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(position));
                }
            } else {
                // Service is not playing anything. Reset the seek bar and clear the
                // played time.
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            if (audioService.isPlaying()) {
                // Keep "ticking" while playback is active.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the "listening to" text for a track: the title, then a parenthesised list of
     * whichever of artist, album and year are non-empty, then the URI for remote tracks. Example:
     * title "Song", artist "A", no album, year "2000", remote → "Song (A, 2000) " followed by the
     * URI. With no title the URI alone is used, and a null track gives an empty description inside
     * the same template.
     */
    private String describeTrack(AudioItem track) {
        String s = "";
        if (track != null) {
            String title = track.title;
            if (title == null || title.length() <= 0) {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    s = track.uri;
                }
            } else {
                s = title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean artistOk = (artist != null && artist.length() > 0);
                boolean albumOk = (album != null && album.length() > 0);
                boolean yearOk = (year != null && year.length() > 0);
                // The brackets are only added when at least one of the three fields is present,
                // and ", " goes only between fields that exist, so "Song (, 2000)" can never
                // appear.
                if (artistOk || albumOk || yearOk) {
                    s += " (";
                    if (artistOk) {
                        s += artist;
                        if (albumOk) {
                            s += ", " + album;
                        }
                        if (yearOk) {
                            s += ", " + year;
                        }
                    } else {
                        if (albumOk) {
                            s += album;
                            if (yearOk) {
                                s += ", " + year;
                            }
                        } else {
                            if (yearOk) {
                                s += year;
                            }
                        }
                    }
                    s += ")";
                }
                // The URI is appended only in the branch that has a title; a titled local track
                // gets no URI.
                if (track.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += track.uri;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Records the request, then either asks for storage permission (showing the rationale dialog
     * first when the platform says so) or, if already granted, sets the sound at once. The request
     * code is the permission type itself, which is how onRequestPermissionsResult maps cases 1, 2
     * and 3 back to ringtone, notification and alarm.
     */
    private void setRingtoneAfterStoragePermission(int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Check if we need to show the rationale for this request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user and then try to request the permission again
                // in the listener.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener, so the button index decides the
                        // outcome: positive asks again with the stored type as request code, while
                        // negative and anything else drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Try to get the permission again.
                                ActivityCompat.requestPermissions(Audio269632.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear the pending values so we don't accidentally use them later.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the pending values so we don't accidentally use them later.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        dialogClickListener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);

                // The callback method gets the result of the request.
            }
        } else {
            // Permission is already held, so the type is mapped straight to a RingtoneManager
            // constant: 1 is ringtone, 2 is notification, 3 is alarm, and any other value does
            // nothing.
            switch (permissionType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear the pending values so we don't accidentally use them later.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing the maximum age it will
     * accept; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the playlist from the file.
        Intent loadIntent = new Intent("com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.action.LOAD",
                null, this, Audio269632_PlaylistManager.class);
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269632_playlist.json");
        loadIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called when a track or stream lookup ends; it clears the task and item first so
     * onSaveInstanceState no longer records a lookup in progress, then on the UI thread removes
     * the progress dialog, fills the info fields from the item and result, and opens the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Remove the progress dialog
                removeDialog(3);
                // A null or empty result leaves only the item's own title and an empty status
                // block, so onPrepareDialog hides the status section.
                if (result == null || result == DownloadResult.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String separator = System.getProperty("line.separator");
                    String title = result.getSongTitle();
                    // A non-empty song title from the stream goes under the item title after two
                    // line separators, so both appear in the single title TextView.
                    if (title.length() > 0) {
                        trackInfoTitle = item.title + separator + separator + title;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Create the Shoutcast lines so that everything is in one TextView. That
                    // will make it easier to set the scroll position of the dialog.
                    String shoutcasterStatus = getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                    String currentListeners = getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners);
                    String peakListeners = getString(R.string.metadata_peak_listeners,
                            result.peakListeners);
                    String maxListeners = getString(R.string.metadata_max_listeners,
                            result.maxListeners);
                    String bitrateString = getString(R.string.metadata_bitrate, result.bitrate);
                    trackInfoShoutcast = shoutcasterStatus + separator +
                            currentListeners + separator +
                            peakListeners + separator +
                            maxListeners + separator +
                            bitrateString;
                }
                // Artist, album and year are always blanked here, so the info dialog built from
                // this method hides those three sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // The first showDialog(2) builds the dialog through onCreateDialog; each call,
                // including the first, fills it from the fields in onPrepareDialog.
                showDialog(2);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Applies a repeat mode in three places, the bound service, the local playlist and the shared
     * preferences, so getRepeatMode and a later-started service read the same value, then shows
     * the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Tell the service.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the preferences in case the service is not running.
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Use commit() to make this synchronous so that the PlaylistManager has
                // the proper value.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the message.
        if (message != null && message.length() > 0) {
            // The toast is created lazily with empty text and reused, so rapid taps update one
            // toast rather than stacking several.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Shows an OK/Cancel dialog where both buttons go to the same click listener, which tells them
     * apart by the button constant; dismissing by back or outside touch goes to the cancel
     * listener instead.
     */
    private void showPermissionDialog(String messageText,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Display the dialog to get the user's acknowledgement.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml, the last URL recorded as having
     * no stream info; onPrepareDialog uses it to skip a second stream lookup for that same URL.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);

    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        trackInfoTask = null;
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

    /**
     * Keeps the text in statusText even when no view is found, so it can be saved and reapplied;
     * the TextView is looked up again whenever titleView has been cleared, as onStop and playTrack
     * do.
     */
    private void setStatusText(String text) {
        // Save the passed in status text in case we don't have a status TextView available.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            // Set the text
            titleView.setText(text);
        }
    }

    /**
     * Used when the app may not yet change system settings: records the request and offers to open
     * the system screen; the work resumes in onActivityResult under request code 50, which then
     * goes on to the storage-permission step.
     */
    private void setRingtoneAfterSettingsPermission(final int permissionType, final int trackIndex) {
        // Set up and show an alert dialog to get permission.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The remaining work will be done when we get to onActivityResult().
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // own write-settings switch.
                        permissionIntent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(permissionIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Clear the pending values so we don't accidentally use them later.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear the pending values so we don't accidentally use them later.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Moves the playlist cursor to the row first, so the playlist given to the service already
     * points at it, then sends the play intent with that index. Nothing is sent unless the adapter
     * has an item at the index and the service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            // Start the service to play the selected track.
            if (audioService != null) {
                // Make sure the service has the playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null/* uri */,
                        this, audioService.getClass());
                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Cleared so the next setStatusText looks the view up again.
                titleView = null;
                // Bind to the service now that it exists.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playbackConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is only set on a device with telephony; each
     * failure shows its own toast. On success the item, folder and type go to SetRingtoneService,
     * which reports back by broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // skip the check.
                        if ((hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent messageIntent = new Intent(this, SetRingtoneService.class);
                            messageIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                            messageIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            messageIntent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(messageIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass only those three constants.
     */
    private String getSoundTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }

    /**
     * Returns the lower-cased category name followed by "_event", which is "soundboard_event".
     */
    private static String getAnalyticsEvent() {
        String s = "Soundboard".toLowerCase() + "_event";
        return s;
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays: a playlist is built from the
     * expander with this screen's id, modes and class name and placed in the manager's
     * last-playlist slot, then the manager is asked to expand the arrays and save the result.
     * Completion comes as PLAYLIST_EXPANDED, which hides the progress shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio269632_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269632/playlist_63";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist playlist = expander.build();
        Audio269632_PlaylistManager.setLastPlaylist(playlist);

        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269632_track_files);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269632_track_titles);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269632_track_descriptions);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269632_track_types);
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269632_playlist.json");
        expandIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, restores the saved
     * scroll position, and then tries to consume a pending auto-play; when the playlist or service
     * is missing the request is left for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio269632);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the last viewed position in the list.
        restoreListPosition();

        if (playlist != null && audioService != null) {

            // Auto-play the track at the specified position immediately if we have one.
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean serviceListSame = playlist.isSamePlaylist(serviceList);
                // Since && binds tighter than ||, this reads as stopped, or paused on a different
                // playlist. A service paused on this same playlist is therefore left alone, while
                // a stopped service always starts the requested track.
                if (audioService.isStopped() || audioService.isPaused() && !serviceListSame) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is cleared even when the service state blocked
                // playback, so it is tried at most once here.
                autoPlayTrack = -1;
            } else {
                // See if auto-play is pending.
                if (autoPlayPending) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean serviceListSame = playlist.isSamePlaylist(serviceList);
                    if (audioService.isStopped() || audioService.isPaused() && !serviceListSame) {
                        playTrack(0);
                    }
                } else {
                    // With no request of either kind there is nothing to clear, so the method ends
                    // here.
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Prefers the stored preference, falling back to the playlist, then the service, then OFF.
     * loadRepeatMode returns null only when no preferences object is available, so the stored
     * value, OFF by default, normally decides.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Reads the stored mode name, defaulting to OFF; Enum.valueOf throws IllegalArgumentException
     * for a name that is not a RepeatMode constant, while names written by setRepeatMode come from
     * mode.name() and so always read back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity",
                Context.MODE_PRIVATE);
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }

    /**
     * Uses this activity's own preferences file and scrolls to the saved row, row 0 when nothing
     * is stored.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int index = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row; when no row is fully visible (NO_POSITION) it stores 0
     * so restoreListPosition returns to the top.
     */
    private void saveListPosition() {
        // Save the current view in the list so we can restore it later.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // commit() writes synchronously, so the value is on disk before a refresh or
                    // the next start reads it.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds this playlist according to isSamePlaylist. The
     * receivers and the previous and next buttons depend on it.
     */
    private boolean isCurrentPlaylistActive() {
        boolean currentPlaylistIsLoaded = (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));

        return currentPlaylistIsLoaded;
    }

    /**
     * Before Android M there is no runtime write-settings grant, so this returns true; from M
     * onward the system's current grant decides.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }

        return ok;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
     * device without phone support.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view as the progress indicator when the item exists;
     * otherwise the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request in every case, so progress wanted before the menu existed is not
     * shown after the work has finished.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist is placed in the manager's shared slot before the SAVE intent is sent, because
     * the intent carries only the file name and the manager takes the list from that slot;
     * PLAYLIST_SAVED reports completion.
     */
    private void savePlaylist() {
        Intent messageIntent = new Intent("com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.action.SAVE", null,
                this, Audio269632_PlaylistManager.class);
        messageIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269632_playlist.json");
        Audio269632_PlaylistManager.setLastPlaylist(playlist);
        startService(messageIntent);
    }

    // Hands the given playlist to the service, keeping the service's current track if the
    // playlists are linked.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches the activity's previous list the index recovery
                // is skipped; otherwise a new list that is not the same playlist as the service's
                // is not handed over at all.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the service's current
                    // item; if not, the current item is searched in the new list first by item and
                    // then by URI. Example: service on index 5, item now at row 2 of the new list
                    // → the new list's cursor becomes 2.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Carrying the service's playback state over lets the new list show playing or
                // paused the same way the old one did.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Negative indices are ignored; any other row starts playback of that row and logs a play
     * event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio269632");
        }
    }

    /**
     * The group id of each added entry encodes the action (1 ringtone, 2 notification, 3 alarm, 4
     * share) and the item id carries the row index, which is how onContextItemSelected knows both
     * what to do and to which track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, matching the check setTrackAsSound
                // makes later.
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, index, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio269632_activity_title);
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
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened from setRingtoneAfterSettingsPermission;
     * if the grant is now present and a request is waiting it continues into the
     * storage-permission step, otherwise the request is dropped. The result is always passed on to
     * the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Permission has been granted. See if we have a pending value.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        // Try to set the track as the sound for the pending permission type.
                        setRingtoneAfterStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    // Clear the pending values so we don't accidentally use them later.
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the tapped view's id; play, pause and stop go through intents to the bound
     * service and do nothing while no service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        if (view.getId() == R.id.play) {
            // Play from the current position.
            if (audioService != null) {
                // The service is given this activity's playlist before playing, so play always
                // resumes from this list's current index, or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null/* uri */,
                        this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                startService(serviceIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269632");
            }
        } else {
            if (view.getId() == R.id.pause) {
                // Pause the currently playing track.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null/* uri */,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else {
                if (view.getId() == R.id.stop) {
                    // Stop the currently playing track.
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null/* uri */,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                } else {
                    // When the service holds this playlist the service moves to the previous
                    // track; otherwise only the local cursor moves and the list is redrawn without
                    // starting playback.
                    if (view.getId() == R.id.prev) {
                        // Skip to the previous item.
                        if (isCurrentPlaylistActive()) {
                            Intent serviceIntent = new Intent(audioService.getPreviousAction(), null/* uri */,
                                    this, audioService.getClass());
                            startService(serviceIntent);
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
                    } else {
                        // Same split as for previous: the service advances when it holds this
                        // playlist, otherwise the local cursor advances as a manual step.
                        if (view.getId() == R.id.next) {
                            // Skip to the next item.
                            if (isCurrentPlaylistActive()) {
                                Intent serviceIntent = new Intent(audioService.getNextAction(), null/* uri */,
                                        this, audioService.getClass());
                                startService(serviceIntent);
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
                        } else {
                            if (view.getId() == R.id.indicator_shuffle) {
                                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                                    getString(R.string.audio_shuffle_is_on);
                                } else {
                                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                                    getString(R.string.audio_shuffle_is_off);
                                }
                            } else {
                                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, storing the
                                // new mode and showing its message.
                                if (view.getId() == R.id.indicator_repeat) {
                                    Playlist.RepeatMode mode = getRepeatMode();
                                    switch (mode) {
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
                    }
                }
            }
        }
    }

    /**
     * The item id is the row index and the group id the action; an id of -1 is not a row and goes
     * to the superclass, as does any unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Without the write-settings grant the settings dialog comes first; with it the flow
            // goes straight to the storage-permission step. Groups 2 and 3 follow the same order.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // Silently make sure we have permission to check the external
                        // storage, because we shouldn't need to explain why we need it.
                        setRingtoneAfterStoragePermission(1, index);
                    } else {
                        // We need permission to change the sound settings.
                        setRingtoneAfterSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        // Silently make sure we have permission to check the external
                        // storage, because we shouldn't need to explain why we need it.
                        setRingtoneAfterStoragePermission(2, index);
                    } else {
                        // We need permission to change the sound settings.
                        setRingtoneAfterSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        // Silently make sure we have permission to check the external
                        // storage, because we shouldn't need to explain why we need it.
                        setRingtoneAfterStoragePermission(3, index);
                    } else {
                        // We need permission to change the sound settings.
                        setRingtoneAfterSettingsPermission(3, index);
                    }
                }
                break;

            // Shares a plain-text description of the chosen row through ACTION_SEND, falling back
            // to a message built from the theme name; a missing playlist or row shows an error
            // toast and no share sheet.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    String shareMessage = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            shareMessage = describeTrack(audioItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, ThemeHelper.getThemeName(this,
                                        colorSwatch));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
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

            // Stores the row as pendingItem and opens progress dialog 3; onPrepareDialog(3) starts
            // the actual lookup for that item.
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        pendingItem = item1;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a cacheable, non-live row and plays it when done. A PendingIntent for the
            // playback service carries the track index, player type, playlist id, the manager's
            // preferences name, the title and a nested PendingIntent that reloads the playlist, so
            // the service can play even if this screen is gone.
            case 11:
                // Download the track and play it when the download is done.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents whose intents match and whose request codes are equal are
                        // merged by the system into one.
                        int pendingIntentId = IdGenerator.nextId();
                        Playlist offlinePlaylist = playlist;
                        String trackTitle = item1.title;
                        Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if (offlinePlaylist != null) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", offlinePlaylist.id);
                        }
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio269632_PlaylistManager.getPrefsName());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", trackTitle);
                        }
                        // Get PlaylistManager's intent to load playlists.
                        Intent loadIntent = Audio269632_PlaylistManager.createLoadIntent(this, "Audio269632_playlist.json");
                        playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(),
                                        loadIntent, 0));

                        // The service intent to launch after the download is done.
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the URI, the
                            // auto-play flag and the PendingIntent to fire once the download
                            // completes.
                            if (cacheService != null) {
                                cacheService.startDownload(item1.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item1.uri);
                                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                // Send the intent that will launch playback.
                                serviceIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Soundboard", "Play", "Audio269632");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Caches a cacheable, non-live row without playing it, calling the bound service
            // directly or starting it with auto-play false.
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(item1.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the tap has no effect.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269632");
                break;

            // Pauses only when the service holds this playlist and this row is its current track,
            // so a menu on another row cannot pause unrelated playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null/* uri */,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null/* uri */,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // For the current track of the linked playlist this seeks playback back to 0 and
            // resets its cache progress; for any other row it only resets the stored progress,
            // which needs the cache service. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needDataSetChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(index), 0);
                        }
                        needDataSetChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getUri(index), 0);
                        needDataSetChanged = true;
                    }

                    if (needDataSetChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file through the bound service, or by starting the cache
            // service with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item1.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(item1.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every recognised group returns true, even when its enable flag stopped it from doing
        // anything.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio269632_activity_title);

        // Set up the View holder for the card list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The list's size does not depend on its contents.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme color is read once; it feeds the theme name used as the fallback share text.
        if (colorSwatch == -1) {
            colorSwatch = ThemeHelper.getThemeColor(this);
        }

        // Whether the track info dialog is showing or being prepared.
        boolean trackInfoPending = false;
        // If there is saved instance state, restore the showing track info dialog variable.
        if (savedInstanceState != null) {
            // trackInfoPending covers both a dialog that was open and a lookup still running,
            // since a saved pendingItem also sets it to true.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState; a changed key
            // silently restores null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Restore the progress flag.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Restore the refresh action flag.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check to see if an incoming Intent has requested that a specific track be started.
        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            // A start intent may name a row to play with AutoPlayTrack; -1 means none.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay as soon as the service is available, but only if the app is
        // starting and not rotating, and not from a notification.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable list is loaded from the saved file, accepting a
        // file up to 86400000 ms (24 × 60 × 60 × 1000, one day) old, or passing 0 when the info
        // dialog was open or being prepared; a non-expandable list is built synchronously from the
        // arrays and shown at once.
        if (!Audio269632_PlaylistManager.isLoadingOrExpanding(this)) {
            // If the playlist lists have not been loaded, see if we can load them.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio269632_track_types, R.array.Audio269632_track_files);
            if (playlistExpandable) {
                // Yes, we should be able to expand the list. Get the list.
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Expand the encoded lists immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269632/playlist_63";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio269632_track_files,
                        R.array.Audio269632_track_titles, R.array.Audio269632_track_descriptions,
                        R.array.Audio269632_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // The lists have already been loaded. See if we should reload them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio269632_track_types, R.array.Audio269632_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio269632_PlaylistManager.isExpanding(this)) {
                // Show refresh progress.
                showRefreshProgress();
            }
        }

        // Make the volume keys control the music volume, not the ringtone volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is the baseline that onPause uses to decide whether the screen
        // is being rotated or left.
        WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = mgr.getDefaultDisplay();
        if (disp != null) {
            startRotation = disp.getRotation();
        }
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the lookup progress dialog; both are created
     * once and then filled or started by onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflate the view
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup, forgets the item and
                // removes the dialog, so the next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            // Cancel the task and remove this dialog.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item stays only when shareOptionVisible is set, and the refresh item only when
     * needRefreshAction is set; the refresh item is captured so progress requested earlier can be
     * shown now that it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareOptionVisible) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // If we expect to be able to refresh, see if we are waiting for the
            // PlaylistManager to expand the playlist string arrays.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Playback is stopped only when the activity is really finishing, because configChanging is
     * set in onRetainCustomNonConfigurationInstance, which runs before onDestroy during a
     * recreation.
     */
    @Override
    public void onDestroy() {
        // Tell our playback service to stop if necessary.
        if (audioService != null && !configChanging) {
            boolean playbackActive = audioService.isPlaying();
            if (playbackActive) {
                // Stop playback.
                Intent stopIntent = new Intent(audioService.getStopAction(), null/* uri */,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        }

        // Cancel the track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding so the rebuilt list can return to it; the
     * repeat items apply only when a playlist exists, and otherwise fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio269632.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269632");
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null/* uri */,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            // Prefers the service's now-playing text when the service is active and the text is
            // not the no-track placeholder, adding the URI for remote items; otherwise it
            // describes the playlist's current row, and an empty result falls back to the
            // theme-name message.
            case R.id.share:
                String broadcastMessage = "";
                if (audioService != null && audioService.isActive()) {
                    // See if we can tell the user what is playing.
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        broadcastMessage = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (broadcastMessage.length() > 0) {
                            broadcastMessage += " ";
                        }
                        broadcastMessage += trackItem.uri;
                    }
                } else {
                    // Get the information about the selected track.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        broadcastMessage = describeTrack(audioItem);
                    }
                }
                if (broadcastMessage.length() == 0) {
                    broadcastMessage = getString(R.string.listening_to, ThemeHelper.getThemeName(this,
                            colorSwatch));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, broadcastMessage);
                startActivity(intent);
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback when leaving while playing, unless the rotation differs from the one read in
     * onCreate; for example starting at rotation 0 and pausing at rotation 1 keeps the sound going
     * through the rotation. The list position is saved and configChanging is reset afterwards.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Playback is active and we are not rotating, so stop playback.
                if (startRotation == rotation) {
                    Intent stopIntent2 = new Intent(audioService.getStopAction(), null/* uri */,
                            this, audioService.getClass());
                    startService(stopIntent2);
                }
            }
        }

        // Save the current view in the list so we can restore it later.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section below, artist, album, year, status and description, shows its
                // heading, divider and text when its field is non-empty and hides all three
                // otherwise, so empty fields leave no blank rows.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String titleString = trackInfoTitle;
                        if (titleString == null || titleString.length() <= 0) {
                            // An empty or missing title is shown as the "no title" string rather
                            // than a blank line.
                            titleString = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(titleString);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scroll to the saved position. It has to be in the future or it
                                // will not work.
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Starts the lookup for the pending item: a live stream runs a stream-info task
                // unless its URL is the one recorded with no info, an asset opens its file
                // descriptor under the playlist folder, and any other file runs a track-info task
                // on its URI. Each finishes through showTrackInfo.
                final AudioItem itemToTab = pendingItem;
                if (itemToTab != null) {
                    if (itemToTab.type.isLiveStream()) {
                        // This is a stream URL. Get the stream info if we don't already know
                        // that there is none.
                        if (isNewBadHtml(itemToTab.uri)) {
                            pendingItem = itemToTab;
                            Downloader.DownloadListener listener = new AudioListenerAdapter(this, itemToTab);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{itemToTab.uri});
                        } else {
                            // Show what we have for this URL.
                            showTrackInfo(itemToTab, DownloadResult.empty());
                        }
                    } else {
                        // This is an audio file.
                        pendingItem = itemToTab;
                        TrackInfoCallback callback = new AudioInfoCallback(this, itemToTab);
                        if (itemToTab.isAsset()) {
                            // This item refers to an embedded asset.
                            AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = itemToTab.uri;
                                String folder = playlist.folder;
                                // A non-empty playlist folder is joined to the asset name with
                                // "/", for example folder "sounds" and uri "a.mp3" give
                                // "sounds/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                // Get the info that we display in the Media Info dialog.
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup is dropped and the
                                // dialog is shown with just the item's own data.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(itemToTab, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // The item refers to a file.
                            StreamTrackInfoTask trackTask = new StreamTrackInfoTask(callback);
                            trackInfoTask = trackTask;
                            // Get the info that we will show in the Media Info dialog box.
                            trackTask.execute(new String[]{itemToTab.uri});
                        }
                    }
                } else {
                    // We don't have a pending item.
                    if (handler != null) {
                        // With no item to look up, the progress dialog is removed from a posted
                        // runnable, which runs after this prepare call has returned.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode; an unmatched mode leaves the
     * OFF entry checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Set the corresponding menu item to show as selected.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                    case OFF:
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the permission types used in setRingtoneAfterStoragePermission;
     * a grant retries setTrackAsSound for the pending row, while a denial does nothing. The
     * pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // WRITE_EXTERNAL_STORAGE was granted. Try again to set the ringtone.
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // WRITE_EXTERNAL_STORAGE was granted. Try again to set the notification sound.
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // WRITE_EXTERNAL_STORAGE was granted. Try again to set the alarm sound.
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // If it is not one of our request codes, try the superclass's method.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending values so we don't skip a permission request.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped screen an expandable playlist is rebuilt when the manager reports it
     * only expanded, or reloaded with a one-day age limit when it was saved; other statuses leave
     * the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio269632_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Submit the expansion job.
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // The previous expansion was saved. Load it if it is not too old.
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
        // We'll get destroyed but only to be immediately recreated.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match those read in onCreate; the scroll offset is taken from the live
     * dialog view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If we're getting track info, save the item.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // See if the track info dialog is showing.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the progress flag.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // Save the refresh action flag.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save the expandable flag.
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);

    }

    /**
     * Binds the playback service unless a bind is already done or under way, and registers each of
     * the three local receivers only when its field is null, which marks it as not registered;
     * onStop undoes both.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Bind to the playback service.
            serviceBinding = true;
            // The intent names SoundboardService with a START action and the player type;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent checkServiceIntent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this,
                    SoundboardService.class);
            checkServiceIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            bindService(checkServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, and unregisters the receivers, nulling each field so onStart registers
     * them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist when we stop.
        if (playlistExpandable && !Audio269632_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the PlaylistCacheTask
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Don't keep any pointers around that can cause leaks from handlers.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A value of -1 means no swatch color and leaves toolbarColor unchanged.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }
    
    /**
     * Leaving the screen by the user's own action stops playback, unless the activity is only
     * being recreated.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            // Stop the service so that leaving the app also stops playback.
            boolean playbackActive = audioService.isPlaying() && !configChanging;
            if (playbackActive) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null/* uri */,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings every row's cache state into line with the files on disk and, when the playback
     * service is bound, with what is playing. It reads all data through its activity field, which
     * must be assigned before execute, and reports in its result whether any state changed so the
     * list can be redrawn.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio269632 activity;

        /**
         * Updates the caching state for the items in this playlist if they are in the cache.
         * The status of already downloaded files can change if the files disappear.
         *
         * @param params Optional parameters.
         * @return true if at least one track cache state changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsLinked = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service does not hold this playlist, the empty placeholder item is
                    // compared with each row instead, so no row counts as now playing.
                    AudioItem currentItem = playlistIsLinked ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size; index++) {
                        if (isCancelled()) {
                            // We're done here.
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String itemName = audioItem.uri;
                            boolean itemIsNowPlaying = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.isInCache(itemName)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemName);
                                // A row flagged as downloaded whose file is no longer usable loses
                                // the flag; usable means caching is enabled, the stored file name
                                // is non-empty and that file exists at its local path.
                                if (cacheItem.downloaded) {
                                    boolean okToUseExistingCacheItem =
                                            (cacheEnabled && activity.cacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists());
                                    if (!okToUseExistingCacheItem) {
                                        // The downloaded file is gone.
                                        activity.cacheService.markDownloaded(itemName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean okToUseExistingCacheItem =
                                            (cacheEnabled && activity.cacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists());
                                    // See if we should change to available or none state.
                                    if (okToUseExistingCacheItem) {
                                        activity.cacheService.markDownloaded(itemName, true);
                                    } else {
                                        // There is no usable download file.
                                        activity.cacheService.setCacheStatus(itemName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued cacheable, non-live row is
                                // downloaded now.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // This item is in the download queue. Download it.
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else {
                                    // A PLAYING or STREAMING state left on any row other than the
                                    // linked current track is changed to STOPPED.
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        // Playback is stopped unless it is the current track.
                                        if (!playlistIsLinked || !itemIsNowPlaying) {
                                            activity.cacheService.setCacheStatus(itemName, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track of the linked playlist mirrors the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused; any other
                            // service state leaves it unchanged.
                            if (playlistIsLinked && itemIsNowPlaying) {
                                // This item is the current track. Reflect the playback status.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setCacheStatus(itemName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setCacheStatus(itemName, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setCacheStatus(itemName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // There is no player, so only the download states need checking.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size; index++) {
                        if (isCancelled()) {
                            // We're already done here.
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String itemName = audioItem.uri;
                            if (activity.cacheService.isInCache(itemName)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemName);
                                if (cacheItem.downloaded) {
                                    boolean okToUseExistingCacheItem =
                                            (cacheEnabled && activity.cacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists());
                                    if (!okToUseExistingCacheItem) {
                                        // The existing download file is not usable.
                                        activity.cacheService.markDownloaded(itemName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean okToUseExistingCacheItem =
                                            (cacheEnabled && activity.cacheService != null &&
                                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getLocalPath(cacheItem.fileName)).exists());
                                    // See if we should change to available or none state.
                                    if (okToUseExistingCacheItem) {
                                        activity.cacheService.markDownloaded(itemName, true);
                                    } else {
                                        // This download is no longer usable.
                                        activity.cacheService.setCacheStatus(itemName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    // We can't do anything without a cache service
                    AudioCacheService cacheService = activity.cacheService;
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
            // Nothing to clean up.
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread with the Boolean from doInBackground and redraws the list only
            // if the task was not cancelled and some state changed.
            Boolean resultBoolean = (Boolean) result;

            if (!isCancelled() && resultBoolean && activity.recyclerView != null) {
                // The cache states changed, so update the display.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache service broadcasts are not handled here.
        }
    }

    /**
     * Handles playback-service broadcasts, but ignores all of them while the service holds a
     * different playlist, so another screen's playback cannot move this screen's seek bar or
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                // We are not using the service playlist so ignore its changes and errors.
                return;
            }
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                // Audio Service state changed.
                String state = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                int type = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);

                // We need to update the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not used in Audio Activity.
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily because onStop clears it; its maximum is
                // refreshed from the service duration on every position update.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                // Only a non-null error message is shown in the status line.
                String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                // Display the error message the Service sent us.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the set-ringtone service's success and error broadcasts; both are accepted without
     * any visible reaction.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was set.
            } else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown.
            }
        }
    }

    /**
     * Handles playlist-manager results: a loaded or expanded list replaces the current one and is
     * merged into the service, a missing file starts an expansion, and an expansion error hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded. Refresh the display.
                boolean sendServicePlaylist = false;
                // Worked out before the playlist is replaced, so it asks whether the service had
                // no list or was tied to the previous one; only then is the new list pushed into
                // the service afterwards.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sendServicePlaylist = true;
                }

                // The current repeat and shuffle modes are copied onto the loaded list, so loading
                // from file does not change the user's modes.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio269632_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Connect the Audio Service to the new playlist and keep the playing track.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    // Save the playlist now because this might be the first time we
                    // generated this list.
                    savePlaylist();
                    if (sendServicePlaylist) {
                        // Set loaded playlist into service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not loaded. Start the job to expand the playlist.
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was expanded. Refresh the display.
                boolean sendServicePlaylist = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    sendServicePlaylist = true;
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio269632_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Connect the Audio Service to the new playlist and keep the playing track.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    if (sendServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The expansion started by expandPlaylist is now over, so the refresh progress is
                // hidden.
                hideRefreshProgress();
            } else if ("com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved. The display is already correct.
            } else if ("com.dranenix.voicesofmlbb.Audio269632.PlaylistManager.broadcast.ERROR".equals(action)) {
                // There was an error. See if we need to take any clean-up action.
                String statusString = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status string
                    // that is not one of its constants; only ERROR_EXPANDING leads to any clean-up
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
