/*
 * Shows a soundboard playlist in a RecyclerView and controls a bound playback service by sending
 * it start-service intents for play, pause, stop, next and previous. The playlist is built
 * straight from resource arrays when it cannot be expanded. Otherwise a separate playlist manager
 * service loads, expands and saves it, and reports back through local broadcasts that
 * PlaylistManagerReceiver handles. The audioService reference set in playerConnection and the
 * playlist field are shared by nearly every handler. pendingRequestType and pendingTrackIndex
 * carry a ringtone, notification or alarm request through the write-settings and
 * storage-permission steps until setAsRingtone runs. Track info comes from two dialogs:
 * showDialog(3) starts a lookup in onPrepareDialog, and the lookup result reaches showTrackInfo,
 * which fills fields and opens dialog 2.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio269622 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sessionActive = true;
    /**
     * Static, so every instance shares one helper; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it once from ThemeHelper, and it picks the theme
     * name used as fallback share text.
     */
    int themeIndex = -1;

    /**
     * Last text put into the track title view; it is saved under "StatusText" and shown again by
     * onCreate after recreation.
     */
    private String statusText;
    /**
     * Set only by playerConnection on connect and nulled in onDestroy; every control path checks
     * it for null because it is absent until binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheConnection; when it is null, the cache commands in onContextItemSelected fall
     * back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Together with the trackInfo strings below, this holds what the track-info dialog shows; all
     * of them are written to the saved state and read back in onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is pending; it is saved as "GettingTrackInfo" so a
     * recreated activity knows a lookup was under way.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info download failed; isNewHtml compares against it so
     * that stream is not fetched again.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True on a fresh launch so the first track plays once both the service and the playlist are
     * available; cleared after it fires once.
     */
    private boolean startPlaybackOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs only when the activity is torn
     * down for a configuration change; onDestroy and onUserLeaveHint then leave playback running.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; it is set only when the playlist can be
     * expanded.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistHolder pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;

    /**
     * -1 means no pending request; otherwise 1, 2 or 3 for ringtone, notification or alarm, kept
     * across permission dialogs and activity results.
     */
    private int pendingRequestType = -1;
    /**
     * Index of the track waiting to be set as a sound; -1 when none is pending.
     */
    private int pendingTrackIndex = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One toast is reused, so quick repeat-mode changes replace its text instead of stacking new
     * toasts.
     */
    private Toast toast = null;
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * serviceBound and serviceBinding together keep onStart from binding twice; onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = false;
    private boolean showShareAction = false;
    private boolean titleVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted to it touch dialogs and
     * views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation; onPause compares against it to tell a rotation from a real
     * leave.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 when none was asked for.
     */
    private int autoPlayTrack = -1;

    /**
     * Once the service is bound, this decides which playlist instance both sides use and then runs
     * any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder keeps the service in serviceReference, read through get().
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // While the playlist is still loading, playlist is null and nothing happens here;
            // refreshPlaylistView runs the auto-play once the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist cserviceplaylist = audioService.getPlaylist();
                if (cserviceplaylist != null && cserviceplaylist.size() != 0) {
                    // If the service already plays this same playlist, its instance is adopted so
                    // current index and state match; a different playlist in the service is left
                    // untouched.
                    if (playlist.isSamePlaylist(cserviceplaylist)) {
                        playlist = cserviceplaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(cserviceplaylist);
                        }
                    }
                } else {
                    // The service holds no playlist or an empty one, so it is given this
                    // activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }

                // A requested track wins over the default start at track 0; both flags are cleared
                // so the auto-play fires only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnConnect = false;
                } else if (startPlaybackOnConnect) {
                    playTrack(0);
                    startPlaybackOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is switched to the shared "audio_cache.dat" file and then
     * given this activity's own cache file to merge and delete, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio269622_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader is dropped along with the connection.
            pendingLoader = null;
        }
    };

    /**
     * Each tick applies titleVisible and then inverts it, so the time view alternates: false gives
     * INVISIBLE, the next tick VISIBLE.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text, then posts itself again after 1000 ms while the service
     * is playing; once playback pauses or stops the loop ends and must be posted again to restart.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null)
                return;

            // A position of -1 means the service has none; that branch sets the bar to -1 and
            // shows "0:00".
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                // The view is looked up lazily because onStop clears cached views.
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
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the activities that count as parents, read from an array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds "title (album, artist, year)" from only the non-empty parts and wraps it in the
     * listening_to string. Example: title "Intro", empty album, artist "Ann", empty year gives
     * "Intro (Ann)". Remote items get a space and their uri appended. With no title, the uri alone
     * is used, and a null item leaves an empty description inside the format.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String name = item.title;

            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of album, artist or year is
                // present, and the commas go only between parts that exist.
                if (hasAlbum || hasArtist || hasYear) {
                    name = name + " (";
                    if (hasAlbum) {
                        name = name + album;
                        if (hasArtist) {
                            name = name + ", " + artist;
                        }

                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasArtist) {
                        name = name + artist;
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else if (hasYear) {
                        name = name + year;
                    }

                    name = name + ")";
                }

                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }

                    name = name + item.uri;
                }

                trackDescription = name;
            } else {
                String sourcePath = item.uri;
                if (sourcePath != null && sourcePath.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, new Object[]{trackDescription});
    }

    /**
     * Maps permissionId 1, 2, 3 to sound types 1, 2, 4 in setAsRingtone. The pair is stored first
     * so later callbacks can finish the request. Without WRITE_EXTERNAL_STORAGE, a rationale
     * dialog or a direct request is shown, with permissionId as the request code, and
     * onRequestPermissionsResult completes it. With the permission already granted, the sound is
     * set at once and the pending pair cleared.
     */
    private void requestSetSoundPermission(int permissionId, final int type) {
        pendingRequestType = permissionId;
        pendingTrackIndex = type;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative button and -1 the positive button of the dialog;
                        // anything else, like a cancel, drops the pending request.
                        switch (which) {
                            case -2:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1:
                                // The pending type is reused as the request code so it lands in
                                // the matching case of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio269622.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionId);
            }
        } else {
            switch (permissionId) {
                case 1:
                    this.setAsRingtone(type, 1);
                    break;
                case 2:
                    this.setAsRingtone(type, 2);
                    break;
                case 3:
                    this.setAsRingtone(type, 4);
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the manager service to load the saved JSON playlist, accepting a cached copy no older
     * than cacheTimeMillis; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long cacheTimeMillis) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.action.LOAD", null, this, Audio269622_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269622_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeMillis);
        startService(intent);
    }

    /**
     * Can be called from lookup callbacks off the UI thread, so the lookup state is cleared at
     * once and the dialog work is posted to handler. The progress dialog 3 is removed before
     * dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String cshoutcast;
                    if (result != null && result != DownloadResult.empty()) {
                        String crlf = System.getProperty("line.separator");
                        // With a song title from the stream, the dialog title is the item title,
                        // two line breaks, then the song title; otherwise just the item title.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + crlf + crlf + result.getSongTitle() : item.title;
                        // Online or offline status, current and unique listeners, peak, maximum
                        // and bitrate, one per line, form the stream statistics text.
                        cshoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf + getString(R.string.metadata_current_listeners, new Object[]{result.currentListeners, result.uniqueListeners}) + crlf + getString(R.string.metadata_peak_listeners, new Object[]{result.peakListeners}) + crlf + getString(R.string.metadata_max_listeners, new Object[]{result.maxListeners}) + crlf + getString(R.string.metadata_bitrate, new Object[]{result.bitrate});
                    } else {
                        trackInfoTitle = item.title;
                        cshoutcast = "";
                    }

                    trackInfoShoutcast = cshoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Dialog 2 reopens scrolled to its top for a new result.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, then writes its enum name under
     * "REPEAT_MODE", where loadRepeatMode reads it back. commit() writes synchronously. A null or
     * empty message shows no toast, as the options-menu paths do.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }

    }

    /**
     * The text is kept in statusText even when the view cannot be found yet, so it can be restored
     * after recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }

    }

    /**
     * True only when the service is bound and playing the same playlist; next, previous and
     * AudioServiceReceiver depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which value; back or
     * outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns false for a null uri or for the uri that failed last, so a failing stream is not
     * downloaded again.
     */
    private boolean isNewHtml(String sourcePath) {
        return sourcePath != null && !sourcePath.equals(lastBadHtml);
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void finishTrackInfoLoad() {
        trackInfoTask = null;
        gettingTrackItem = null;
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
     * Reads "listIndex" from the activity's private preferences, defaulting to position 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int scrollIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

    }

    /**
     * Stores the first completely visible row; when none is fully visible the layout manager
     * returns -1, which is saved as 0.
     */
    private void saveScrollPosition() {
        int scrollIndex;
        if (layoutManager != null) {
            scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    editor.commit();
                }
            }
        }

    }

    /**
     * Turns sound type 1, 2 or 4 into the user-facing name of ringtone, notification sound or
     * alarm sound; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        if (type != 4) {
            switch (type) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Below API 23 settings may always be written; from 23 on the app needs the special
     * write-settings grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending pair, then asks the user to open the system write-settings screen for
     * this package. The screen is started with request code 50, and onActivityResult continues
     * from there into the storage-permission step. Negative or cancel drops the request.
     */
    private void requestWriteSettingsThenSave(int handlerId, int trackType) {
        pendingRequestType = handlerId;
        pendingTrackIndex = trackType;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A phone type of 0 means the device has no phone radio; a missing TelephonyManager is treated
     * as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager tManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return tManager == null || tManager.getPhoneType() != 0;
    }

    /**
     * Checks storage, playlist, index, live stream and, for a ringtone (type 1), phone support,
     * each failing with a long toast. Only then it sends the item, the playlist folder and the
     * type to SetRingtoneService. Its outcome arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int trackType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(trackType)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            int cpos = index;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(cpos);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(trackType)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && trackType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", trackType);
                startService(intent);
            }
        }
    }

    /**
     * Sets the playlist's current index even without a service, then takes the item from the
     * adapter, so recyclerView must already have its adapter. Playback starts only when that item
     * exists and the service is known. The play intent carries TRACK_INDEX. The title view is
     * dropped so it is looked up again, and if not yet bound, the same intent is used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }

        }
    }

    /**
     * Returns "soundboard_event".
     */
    private static String getAnalyticsEvent() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio269622_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Builds an empty playlist with this activity's id, source, modes and class name, and stores
     * it as the manager's current playlist before sending EXPAND. The intent names the resource
     * arrays for files, titles, descriptions and types and asks for a save after expanding. The
     * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio269622_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio269622/playlist_52";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio269622_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269622_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269622_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269622_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269622_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269622_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio269622_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only when still -1, so a value already set is kept.
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeColor(this);
        }

        // Stays false, so any restored or notification launch does not auto-start playback.
        boolean allowStartPlayback = false;
        boolean autoShowTrackInfo = false;
        if (savedState != null) {
            boolean restoredShowingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            // Keys here must match those written in onSaveInstanceState; "LastBad7Html" is spelled
            // the same in both.
            lastBadHtml = savedState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A lookup that was running before recreation counts as showing track info for the
            // cache-age choice below.
            if (gettingTrackItem != null) {
                autoShowTrackInfo = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoStarted = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoStarted = intent.getBooleanExtra("fromNotification", false);
        }

        // Trace: a fresh launch (no saved state) not from a notification gives true; a recreation
        // or a notification launch gives false.
        startPlaybackOnConnect = savedState == null && !autoStarted ? true : allowStartPlayback;
        // When the manager is not busy, an expandable playlist is loaded from its cache, and a
        // fixed one is built here from resources and shown at once.
        if (!Audio269622_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio269622_track_types, R.array.Audio269622_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours; while track info is open or pending, 0 is passed
                // instead.
                long cacheTimeMillis = !showingTrackInfo && !autoShowTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(cacheTimeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio269622/playlist_52";
                expander = expander.addTracks(this, R.array.Audio269622_track_files, R.array.Audio269622_track_titles, R.array.Audio269622_track_descriptions, R.array.Audio269622_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // The manager is busy with this playlist: a fresh launch recomputes the flags, while a
            // recreation keeps its restored ones, and the spinner shows only for an expansion.
            if (savedState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio269622_track_types, R.array.Audio269622_track_files);
            }

            if (Audio269622_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Saved for the rotation check in onPause.
            initialRotation = display.getRotation();
        }

    }

    @Override
    public void onDestroy() {
        // Playback is stopped when the activity truly ends; during a configuration change
        // retainingInstance is true and it keeps playing.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        // The lookup task is cancelled so its callback does not act for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int statusBarSwatch) {
        // -1 means no swatch, and the previous value is kept.
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int pendingType;
        switch (requestCode) {
            // Request code 50 comes from the write-settings screen opened in
            // requestWriteSettingsThenSave. If the grant is now in place and a request is pending,
            // it moves on to the storage-permission step; otherwise the pending pair is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        pendingType = pendingRequestType;
                        requestSetSoundPermission(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The share item shows in the toolbar only when showShareAction is set, and the refresh item
     * is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The refresh item is held so the spinner can expand its action view; a spinner asked
            // for before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expands the refresh item's action view; when the menu does not exist yet,
     * startProgressWhenReady stays true so onCreateOptionsMenu can start it.
     */
    private void startRefreshSpinner() {
        boolean laterStart = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            laterStart = false;
        }

        this.startProgressWhenReady = laterStart;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu item that matches the saved mode; OFF, and any other mode,
        // maps to repeat_mode_off.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem selectedMode = submenu.findItem(menuItemId);
                if (selectedMode != null) {
                    selectedMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Collapses the spinner if the menu exists and cancels any deferred start.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This soundboard always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt so it can be restored
                // afterwards.
                this.saveScrollPosition();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269622");
                handled = true;
                break;
            case R.id.share:
                // Share text: the service's now-playing text plus a remote uri when the service is
                // active, otherwise the playlist's current track through describeTrack, and
                // finally the theme name.
                String trackToShare = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String resourcesToShare = this.audioService.getNowPlayingText();
                    // The no_track placeholder text is not shared.
                    if (resourcesToShare != null && resourcesToShare.length() > 0 && !resourcesToShare.equals(this.getString(R.string.no_track))) {
                        trackToShare = this.getString(R.string.listening_to, new Object[]{resourcesToShare});
                    }

                    AudioItem sharesIntent = this.audioService.getCurrentItem();
                    if (sharesIntent != null && sharesIntent.isRemote()) {
                        if (trackToShare.length() > 0) {
                            trackToShare = trackToShare + " ";
                        }

                        trackToShare = trackToShare + sharesIntent.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem sharesIntent2 = this.playlist.getCurrentItem();
                    trackToShare = this.describeTrack(sharesIntent2);
                }

                if (trackToShare.length() == 0) {
                    trackToShare = this.getString(R.string.listening_to, new Object[]{ThemeHelper.getThemeName(this, themeIndex)});
                }

                Intent sharesIntent1 = new Intent("android.intent.action.SEND");
                sharesIntent1.setType("text/plain");
                sharesIntent1.putExtra("android.intent.extra.TEXT", trackToShare);
                this.startActivity(sharesIntent1);
                handled = true;
                break;
            // Repeat items are handled only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
            // These items leave handled false, so the superclass gets them.
            case R.id.shuffle_mode_off:
                // Shuffle can't be changed in this soundboard
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Each optional section (artist, album, year,
     * stream statistics, description) is shown with 0 (VISIBLE) when its text is non-empty and
     * hidden with 8 (GONE) otherwise. Dialog 3 starts the lookup for gettingTrackItem each time it
     * is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View headingView;
        View lineView;
        TextView valueText;
        if (id == 2) {
            // Nothing is filled unless a track-info dialog is meant to be open and its view has
            // been inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            headingView = this.trackInfoView.findViewById(R.id.artist_heading);
            lineView = this.trackInfoView.findViewById(R.id.artist_line);
            valueText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(0);
                }

                if (lineView != null) {
                    lineView.setVisibility(0);
                }

                if (valueText != null) {
                    valueText.setText(this.trackInfoArtist);
                    valueText.setVisibility(0);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(8);
                }

                if (lineView != null) {
                    lineView.setVisibility(8);
                }

                if (valueText != null) {
                    valueText.setVisibility(8);
                }
            }

            headingView = this.trackInfoView.findViewById(R.id.album_heading);
            lineView = this.trackInfoView.findViewById(R.id.album_line);
            valueText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(0);
                }

                if (lineView != null) {
                    lineView.setVisibility(0);
                }

                if (valueText != null) {
                    valueText.setText(this.trackInfoAlbum);
                    valueText.setVisibility(0);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(8);
                }

                if (lineView != null) {
                    lineView.setVisibility(8);
                }

                if (valueText != null) {
                    valueText.setVisibility(8);
                }
            }

            headingView = this.trackInfoView.findViewById(R.id.year_heading);
            lineView = this.trackInfoView.findViewById(R.id.year_line);
            valueText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(0);
                }

                if (lineView != null) {
                    lineView.setVisibility(0);
                }

                if (valueText != null) {
                    valueText.setText(this.trackInfoYear);
                    valueText.setVisibility(0);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(8);
                }

                if (lineView != null) {
                    lineView.setVisibility(8);
                }

                if (valueText != null) {
                    valueText.setVisibility(8);
                }
            }

            headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
            valueText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(0);
                }

                if (lineView != null) {
                    lineView.setVisibility(0);
                }

                if (valueText != null) {
                    valueText.setText(this.trackInfoShoutcast);
                    valueText.setVisibility(0);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(8);
                }

                if (lineView != null) {
                    lineView.setVisibility(8);
                }

                if (valueText != null) {
                    valueText.setVisibility(8);
                }
            }

            headingView = this.trackInfoView.findViewById(R.id.description_heading);
            lineView = this.trackInfoView.findViewById(R.id.description_line);
            valueText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(0);
                }

                if (lineView != null) {
                    lineView.setVisibility(0);
                }

                if (valueText != null) {
                    valueText.setText(this.trackInfoDescription);
                    valueText.setVisibility(0);
                    final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        // The scroll is posted so it runs after layout, when the restored offset
                        // can take effect.
                        scrollview.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(8);
                }

                if (lineView != null) {
                    lineView.setVisibility(8);
                }

                if (valueText != null) {
                    valueText.setVisibility(8);
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.gettingTrackItem;
            if (item == null) {
                // With no item there is nothing to look up; the removal is posted because the
                // dialog is still being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }

                return;
            }

            // Live streams fetch stream statistics; other items read their tags through a
            // TrackInfoCallback.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    gettingTrackItem = item;
                    Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                        @Override
                        public final void onError(String url, int code) {
                            // The failing uri is remembered so later lookups show only the basic
                            // info.
                            lastBadHtml = item.uri;
                            showTrackInfo(item, DownloadResult.empty());
                        }

                        @Override
                        public final void onResult(DownloadResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    StreamInfoTask task = new StreamInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, DownloadResult.empty());
                }
            } else {
                gettingTrackItem = item;
                TrackInfoCallback callback = new Audio269622TrackInfoLoadedCallback(this, item);
                // Asset tracks are opened from the app's assets at "folder/uri" when the playlist
                // has a folder; other items are read from their uri.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    trackInfoTask = assetTask;

                    try {
                        String path = item.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor, such as a file stored compressed.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the lookup state is cleared and a basic dialog is posted
                        // instead.
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }

                    }
                } else {
                    StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                }
            }
        }

    }

    /**
     * Dialog 2 inflates the view kept in trackInfoView, which onPrepareDialog and
     * onSaveInstanceState both use; OK or cancel clears showingTrackInfo so it does not come back
     * after recreation. Dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(this.getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops only a running lookup; the task is cancelled with
                        // interruption and the dialog removed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }

                    }
                });
                result = progDialog;
                break;
            default:
                result = super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a lookup is running, and its presence drives
        // autoShowTrackInfo in onCreate.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll offset is saved only while the dialog is up and its view
        // exists.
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs only for a configuration change, so the onDestroy that follows leaves playback
        // running.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // The user is leaving for another task, so playback stops unless a configuration change is
        // in progress.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            this.startService(intent);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops when the activity pauses while the display has the same rotation as at
        // creation. Example: created at rotation 0 and still 0 stops; turned to rotation 1 keeps
        // playing.
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }

        this.saveScrollPosition();
        // Reset here because this is the point where a later
        // onRetainCustomNonConfigurationInstance could set it again.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: after an expansion it is expanded again, after
        // a save it is reloaded with the 24-hour cache limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio269622_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binds to SoundboardService as player type 1; the two flags stop a second bind while one
        // is pending or done.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start, guarded by its null check, and onStop
        // unregisters it and sets it back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio269622_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens only when bound, and both flags are cleared so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so handlers look them up again after the restart.
        trackTitleView = null;
        seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * Request codes 1, 2 and 3 come from requestSetSoundPermission and map to sound types 1, 2 and
     * 4; 0 in grantResults is PERMISSION_GRANTED. The pending pair is cleared in every case
     * afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The menu item id carries the track index and the group id the command. Groups 1 to 4 come
     * from onCreateItemContextMenu; 6 and 11 to 19 are handled here as well, and any other group,
     * including 5, goes to the superclass. Handled commands return true even when they do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        } else {
            final int trackIndex = index;
            String resourcesToShare = null;
            int command = item.getGroupId();
            AudioItem currentItem;
            switch (command) {
                case 1:
                    // Each sound command first needs the write-settings grant, then the storage
                    // permission.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsThenSave(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsThenSave(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestSetSoundPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsThenSave(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (showShareMenu) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                resourcesToShare = this.describeTrack(track);
                                if (resourcesToShare.length() == 0) {
                                    resourcesToShare = this.getString(R.string.listening_to, new Object[]{ThemeHelper.getThemeName(this, themeIndex)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", resourcesToShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 5:
                default:
                    return super.onContextItemSelected(item);
                case 6:
                    if (playlist != null) {
                        currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            gettingTrackItem = currentItem;
                            // gettingTrackItem is set before showDialog(3) because onPrepareDialog
                            // reads it to start the lookup.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null && currentItem.isCacheable()) {
                            if (!currentItem.type.isLiveStream()) {
                                // A fresh request code keeps this pending intent from replacing
                                // another one.
                                int requestCode = IdGenerator.nextId();
                                Playlist currentPlaylist = playlist;
                                String className = currentItem.title;
                                // The PLAY intent carries the track index, player type, playlist
                                // id, manager preference name and title, plus a pending intent
                                // that reloads the saved playlist.
                                Intent notifyIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                                notifyIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", trackIndex);
                                notifyIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                                if (currentPlaylist != null) {
                                    notifyIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                notifyIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269622_PlaylistManager.getPreferencesName());
                                if (className != null && !className.isEmpty()) {
                                    notifyIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", className);
                                }

                                String preferencesFile = "Audio269622_playlist.json";
                                Intent loadIntent = Audio269622_PlaylistManager.createLoadIntent(this, preferencesFile);
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                                notifyIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                // The wrapped PLAY intent is handed to the cache service, which
                                // gets it to start playback once the download allows it.
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, notifyIntent, 0);
                                if (autoplayIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(currentItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", currentItem.uri);
                                        cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        this.startService(cacheIntent);
                                    }

                                    getAnalyticsEvent();
                                    this.getActivityTitleForAnalytics();
                                    Analytics.logEvent("Soundboard", "Play", "Audio269622");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            } else {
                                cacheService.download(currentItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(trackIndex);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Soundboard", "Play", "Audio269622");
                    break;
                case 16:
                    // Pause and stop act only when the service plays this playlist and this row is
                    // its current track.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateTrack = false;
                        // For the current track the service seeks to 0 and the cached progress is
                        // reset; for another track only the cached progress is reset, which needs
                        // the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
                            }
                            updateTrack = true;
                        } else if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getUri(trackIndex), 0);
                            updateTrack = true;
                        }

                        // The rows are redrawn only when something was reset.
                        if (updateTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            if (cacheService == null) {
                                // Without a bound cache service, deletion goes through a DELETE
                                // intent.
                                Intent cacheIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", currentItem.uri);
                                this.startService(cacheIntent);
                            } else {
                                cacheService.deleteCache(currentItem.uri);
                            }
                        }
                    }
            }

            return true;
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        int trackIndex = index;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && this.hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (index < 0) {
            return;
        }

        this.playTrack(index);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269622");
    }

    /**
     * loadRepeatMode returns a mode whenever the preferences object exists, defaulting to OFF, so
     * the fallbacks here apply only when it is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * mode starts as SEQUENTIAL, so this always returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Creates the adapter on first use or swaps in the new playlist, restores the saved scroll,
     * then runs any pending auto-play. A requested track wins over track 0. Playback starts only
     * when the service is stopped, or paused on a different playlist. Example: paused on this same
     * playlist, so it does not restart. Both auto-play flags are cleared once playlist and service
     * are known.
     */
    private void refreshPlaylistView() {
        boolean doAutoPlay;
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio269622));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        this.restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                doAutoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !doAutoPlay) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                startPlaybackOnConnect = false;
            } else if (startPlaybackOnConnect) {
                doAutoPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !doAutoPlay) {
                    playTrack(0);
                }

                startPlaybackOnConnect = false;
            }
        }

    }

    /**
     * The playlist is stored as the manager's current playlist before the SAVE intent is sent,
     * with the same JSON file name that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.action.SAVE", null, this, Audio269622_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269622_playlist.json");
        Audio269622_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers set the playlist field to newPlaylist before calling, so this tests the
                // service's playlist against the new one. A service playlist that is not the same
                // playlist at all stops the sync here.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if it still points at the playing item;
                    // otherwise the playing item is searched in the new playlist by item, then by
                    // uri, and -1 leaves the index unchanged.
                    int pos = servicePlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            pos = newPlaylist.indexOf(currentItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }

                // The playback state is copied so the new instance reports what the service is
                // doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.indicator_repeat:
                    Playlist.RepeatMode oldRepeatModeForSettingsChangedCallbacks = this.getRepeatMode();
                    // Each click moves the mode one step: OFF to ONE_TRACK, ONE_TRACK to
                    // ALL_TRACKS, ALL_TRACKS to OFF, with a toast naming the new mode.
                    switch (oldRepeatModeForSettingsChangedCallbacks) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle mode stays sequential; only the message text is looked up
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.getString(R.string.audio_shuffle_is_on);
                    } else {
                        this.getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                case R.id.next:
                    // When the service plays this playlist it advances itself; otherwise only the
                    // local current index moves and the rows are redrawn.
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case R.id.play:
                    if (this.audioService != null) {
                        // The service gets this playlist and plays its current index, or index 0
                        // when there is no playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 1;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        this.startService(intent);
                        getAnalyticsEvent();
                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent("Soundboard", "Play", "Audio269622");
                    }
                    break;
                case R.id.prev:
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter poa = this.recyclerView.getAdapter();
                        if (poa != null) {
                            poa.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
            }
        }

    }

    /**
     * Runs off the UI thread to reconcile each playlist entry's cache state with the files on disk
     * and with what the service is playing. It returns whether any state changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute, because
     * doInBackground reads everything through it. The loop stops early when the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio269622 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheDownloadSetting = CachePreferences.isCacheEnabled();
                boolean autoDownloadSetting = CachePreferences.isAutoDownloadEnabled();
                AudioItem item;
                int lastIndex;
                String fromUri;
                CacheItem cacheItem;
                // With a bound playback service, playing states are reconciled too; without one,
                // only the file checks below run.
                if (activity.audioService != null) {
                    boolean inCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's item, and inCurrentPlaylist is false.
                    AudioItem playingItem = inCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    lastIndex = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < lastIndex && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            fromUri = item.uri;
                            boolean ensureCorrectState = item.isSameAs(playingItem);
                            if (activity.cacheService.isInCache(fromUri)) {
                                cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // A downloaded entry counts only when caching is on, it has a
                                    // file name, and that local file exists; otherwise it is
                                    // marked as not downloaded.
                                    boolean gotCachedVersion = cacheDownloadSetting && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getLocalPath(cacheItem.fileName))).exists();
                                    if (!gotCachedVersion) {
                                        activity.cacheService.markDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean gotCachedVersion = cacheDownloadSetting && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getLocalPath(cacheItem.fileName))).exists();
                                    if (gotCachedVersion) {
                                        activity.cacheService.markDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setCacheStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued entries start downloading when auto-download is on and
                                // the item is cacheable and not live.
                                if (autoDownloadSetting && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!inCurrentPlaylist || !ensureCorrectState)) {
                                    activity.cacheService.setCacheStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if (inCurrentPlaylist && ensureCorrectState) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setCacheStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setCacheStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setCacheStatus(fromUri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    lastIndex = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < lastIndex && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            fromUri = item.uri;
                            if (activity.cacheService.isInCache(fromUri)) {
                                cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean gotCachedVersion = cacheDownloadSetting && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getLocalPath(cacheItem.fileName))).exists();
                                    if (gotCachedVersion) {
                                        continue;
                                    }
                                    activity.cacheService.markDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean gotCachedVersion = cacheDownloadSetting && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getLocalPath(cacheItem.fileName))).exists();
                                    if (gotCachedVersion) {
                                        activity.cacheService.markDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setCacheStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache does not redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter poa = activity.recyclerView.getAdapter();
                if (poa != null) {
                    poa.notifyDataSetChanged();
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
            if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED redraws
     * the rows, POSITION_CHANGED moves the seek bar and time text, and ERROR shows the message in
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            RecyclerView.Adapter adapter;
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up lazily because onStop sets it to null.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is set from the service's duration before the progress so
                        // the position falls within the range.
                        seekBar.setMax(audioService.getDuration());
                    }
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if ("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED take the manager's current playlist,
     * reapply the repeat and shuffle modes, sync it into the service and redraw. NOT_LOADED
     * triggers an expansion from resources. ERROR with the ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playNow = false;

                if (audioService != null) {
                    // playNow is decided against the old playlist, before it is replaced: true
                    // when the service has no playlist or the same one.
                    playNow = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio269622_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved again here, while the EXPAND request already asks
                    // the manager to save after expanding.
                    savePlaylist();
                    if (playNow) {
                        // playNow can only be true with a non-null audioService, so this call is
                        // not reached without a service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

            } else if ("com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playNow = false;

                if (audioService != null) {
                    playNow = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio269622_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The expansion was started with the spinner, so its end stops it.
                stopRefreshSpinner();
            } else if ("com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dranenix.voicesofmlbb.Audio269622.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }
}
