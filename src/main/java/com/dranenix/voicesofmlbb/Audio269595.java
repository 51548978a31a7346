/*
 * Runs a soundboard screen that lists audio tracks, plays them through a bound playback service
 * and lets the user set a track as ringtone, notification or alarm sound, share it, view its info,
 * or manage its cached download. onCreate either builds the playlist straight from resource arrays
 * or asks the playlist manager service to load or expand it; the answer comes back through
 * PlaylistManagerReceiver, which installs the playlist and rebuilds the list. onStart binds the
 * playback service and registers three local broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so the service reference and receivers are live only between those
 * calls. The playlist field is shared by the list adapter, the service and the menus, and the bind
 * callback may swap it for the service's own copy. Setting a sound first passes the write-settings
 * check, then the storage permission check, and only then calls setAsRingtone.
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
 * Serves as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so one activity turns every user action into service intents.
 */
public class Audio269595
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * These keys carry the track-info dialog's contents across recreation: onSaveInstanceState
     * writes each field under them and onCreate reads them back before the dialog is rebuilt.
     */
    private static final String TRACK_INFO_STATE_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_STATE_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_STATE_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_STATE_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_STATE_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_STATE_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_STATE_SCROLL_KEY = "TrackInfoScrollY";
    /**
     * Last text put in the title view; saved as "StatusText" so a restored activity shows the same
     * message.
     */
    private String statusText;
    /**
     * Set only by playbackConnection and cleared in onDestroy, so nearly every use is guarded by a
     * null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Flag and reference below are written by cacheConnection; a null audioCacheService makes the
     * menu actions fall back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so its background loop stops reading the host's playlist.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState
     * to fill the sections and read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, restored by a posted scrollTo after the dialog is
     * laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running; saved as a parcelable so a recreated activity knows a
     * lookup was under way.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Saved under "LastBad7Html"; a live stream whose URI equals it skips the network lookup and
     * shows empty info instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must go through the playlist manager; it gates saving in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service exist; setupList and
     * onServiceConnected consume and clear it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set only while the activity is being retained for a configuration change, so onDestroy and
     * onUserLeaveHint leave playback running; onPause clears it.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item exists only after onCreateOptionsMenu; until then refreshSpinning
     * records that the spinner should start as soon as the item appears.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; it may be replaced by the service's copy on bind or by the
     * manager's copy on load or expand.
     */
    private Playlist playlist;
    private PlaylistHolder cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fetches the theme color only in that case.
     */
    int themeColor = -1;
    /**
     * Request code and track index of a set-as flow waiting on a permission dialog or the system
     * settings screen; -1 means none. Codes 1, 2 and 3 stand for ringtone, notification and alarm.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Reused so repeated repeat-mode toggles replace the toast text instead of queueing one toast
     * per tap.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding stops onStart and playTrack from issuing a second bind while one is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag decides whether onCreateItemContextMenu adds its entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionVisible = false;
    /**
     * Flipped on every blinkTimer tick to alternate the current-time label between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted from task callbacks show
     * and remove dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation at creation; onPause compares against it to tell a screen rotation from leaving the
     * screen.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; consumed once by
     * setupList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    /**
     * Playback service binding; on connect it reconciles the service's playlist with this
     * activity's and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; get() turns it into the service
            // object used by the rest of the activity.
            Audio269595.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            Audio269595.this.serviceBound = true;
            // Without a local playlist nothing is reconciled here; the playlist arrives later and
            // setupList does the auto-play then.
            if (Audio269595.this.playlist != null && Audio269595.this.audioService != null) {
                Playlist servicePlaylist = Audio269595.this.audioService.getPlaylist();
                // A service already playing the same list keeps its object, so the list shows its
                // current index and state instead of a fresh copy.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio269595.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio269595.this.playlist = servicePlaylist;
                        Audio269595.this.audioService.playerType = 1;
                        Audio269595.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio269595.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with this activity's, so
                    // later play intents refer to these tracks.
                    Audio269595.this.audioService.setPlaylist(Audio269595.this.playlist);
                    Audio269595.this.audioService.playerType = 1;
                    Audio269595.this.audioService.setAutoPlay(false);
                }
                // An explicit auto-play track wins over pendingAutoPlay; both flags are cleared so
                // a later rebind does not start playback again.
                if (Audio269595.this.autoPlayTrack >= 0) {
                    Audio269595.this.playTrack(Audio269595.this.autoPlayTrack);
                    Audio269595.this.autoPlayTrack = -1;
                    Audio269595.this.pendingAutoPlay = false;
                    return;
                }
                if (Audio269595.this.pendingAutoPlay) {
                    Audio269595.this.playTrack(0);
                    Audio269595.this.pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Audio269595.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Binding to the cache service is read the same way as the playback binder.
            Audio269595.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            Audio269595.this.cacheBound = true;
            // On every connect the shared cache file name is set before the activity-specific file
            // name is handed to mergeAndDelete.
            Audio269595.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio269595.this.audioCacheService.mergeAndDelete("Audio269595_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio269595.this.cacheBound = false;
            // The cache listener goes with the connection, since it would refer to a service no
            // longer bound.
            Audio269595.this.cacheListener = null;
        }
    };
    /**
     * Each tick alternates VISIBLE and INVISIBLE on the time label; INVISIBLE keeps its layout
     * space, so the row does not shift while blinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable(){

        @Override
        public final void run() {
            if (Audio269595.this.currentTimeView == null) {
                return;
            }
            if (Audio269595.this.blinkVisible) {
                Audio269595.this.currentTimeView.setVisibility(0);
            } else {
                Audio269595.this.currentTimeView.setVisibility(4);
            }
            Audio269595.this.blinkVisible = !Audio269595.this.blinkVisible;
        }
    });
    /**
     * Polls the service position once a second while playing and reschedules itself only when
     * isPlaying is true, so it stops on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio269595.this.audioService == null) {
                return;
            }
            if (Audio269595.this.seekBar == null) {
                return;
            }
            int position = Audio269595.this.audioService.getCurrentPosition();
            // -1 means the service has no position; the label then reads "0:00" instead of a
            // formatted time.
            if (position != -1) {
                Audio269595.this.seekBar.setProgress(position);
                Audio269595.this.setCurrentTimeText(TimeFormatter.format(position));
            } else {
                Audio269595.this.seekBar.setProgress(position);
                Audio269595.this.setCurrentTimeText("0:00");
            }
            if (Audio269595.this.audioService.isPlaying()) {
                Audio269595.this.seekBar.postDelayed(Audio269595.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * "mounted" is the value Environment reports when external storage is readable and writable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text as title, then artist, album and year in parentheses joined by commas;
     * for example title "Intro", artist "Band", album "Live" gives "Intro (Band, Live)". A remote
     * item also gets its URI after a space, and an item without a title uses its URI alone.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail is non-empty, so a bare
                // title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items append the URI so the recipient can open the stream; a non-empty
                // title gets a space first.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                text = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        // The text goes into the listening_to resource string even when empty, so the result is
        // never the bare text.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Starts a set-as flow after WRITE_SETTINGS is known to be granted: it records the request,
     * asks for storage permission if needed, and otherwise sets the sound at once. Request codes
     * map to ringtone types as 1 to 1, 2 to 2 and 3 to 4, matching ringtoneTypeName.
     */
    private void checkPermissionAndSetAs(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED; anything else starts the permission request
        // path.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system wants an explanation, the user first sees a confirm dialog and the
            // request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // -1 is the dialog's positive button; the stored request code is
                            // reused so onRequestPermissionsResult knows which sound type to set.
                            case -1: {
                                ActivityCompat.requestPermissions(Audio269595.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio269595.this.pendingPermissionRequest);
                                return;
                            }
                            // The negative button ends the flow, so a later permission result
                            // cannot apply to an old track index.
                            default: {
                                Audio269595.this.pendingPermissionRequest = -1;
                                Audio269595.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Dismissing the dialog ends the flow the same way as the negative button.
                        Audio269595.this.pendingPermissionRequest = -1;
                        Audio269595.this.pendingTrackIndex = -1;
                    }

                });
                return;
            }
            // The pending fields stay set here because onRequestPermissionsResult reads
            // pendingTrackIndex when the answer comes back.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: the sound is set immediately; codes other than 1 to 3 do
        // nothing and just clear the pending state.
        switch (requestCode) {
            default: {
                break;
            }
            case 3: {
                this.setAsRingtone(trackIndex, 4);
                break;
            }
            case 2: {
                this.setAsRingtone(trackIndex, 2);
                break;
            }
            case 1: {
                this.setAsRingtone(trackIndex, 1);
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is younger than
     * maxAgeMillis; PlaylistManagerReceiver receives PLAYLIST_LOADED or, on PLAYLIST_NOT_LOADED,
     * starts an expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269595.PlaylistManager.action.LOAD", null, this, Audio269595_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269595_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track-info fields for the dialog. A real result (any object other than
     * DownloadResult.empty(), compared by reference) adds the song title after a blank line and a
     * five-line stream block; artist, album and year are always blanked, so onPrepareDialog hides
     * those sections.
     */
    private void fillTrackInfo(AudioItem audioItem, DownloadResult downloadResult) {
        String shoutcastText;
        if (downloadResult != null && downloadResult != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            // For example item title "Radio" and song title "Track" give "Radio", an empty line,
            // then "Track"; an empty song title leaves just "Radio".
            this.trackInfoTitle = downloadResult.getSongTitle().length() > 0 ? audioItem.title + separator + separator + downloadResult.getSongTitle() : audioItem.title;
            // A non-zero status shows as online; the other lines are current and unique listeners,
            // peak, maximum and bitrate, each followed by the line separator except the last.
            shoutcastText = this.getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + this.getString(R.string.metadata_current_listeners, Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners)) + separator
                    + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners)) + separator
                    + this.getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners)) + separator
                    + this.getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate));
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Finishes a lookup: task and pending item are cleared at once, and the dialog swap is posted
     * to the handler so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll is reset so new info opens at the top.
                    Audio269595.this.removeDialog(3);
                    Audio269595.this.fillTrackInfo(audioItem, downloadResult);
                    Audio269595.this.trackInfoScrollY = 0;
                    Audio269595.this.showingTrackInfo = true;
                    Audio269595.this.showDialog(2);
                    Audio269595.this.isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then persists its enum name under
     * "REPEAT_MODE" where getRepeatMode reads it first. A null or empty message skips the toast,
     * which the options-menu path relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode call already sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button value; Back
     * or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise checks
     * that the file at the service's local path exists.
     */
    private boolean isCachedFilePresent(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * A null URI counts as not different, so such live streams go straight to the empty-info
     * dialog.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Asks the user to grant "modify system settings"; OK opens the system screen for this package
     * with request code 50, and onActivityResult resumes the flow while the pending fields are
     * kept.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                        Audio269595.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio269595.this.pendingPermissionRequest = -1;
                        Audio269595.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio269595.this.pendingPermissionRequest = -1;
                Audio269595.this.pendingTrackIndex = -1;
            }

        });
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare runs before any comparison below, on every call, whatever the
                // outcome.
                Playlist.prepare();
                // When the service already holds this activity's playlist object, the index
                // reconciliation is skipped and only the playback state is copied.
                if (!servicePlaylist.matches(this.playlist)) {
                    // A different list leaves the service untouched, including its playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // When the service's own index no longer points at what it is playing, the
                    // playing item is looked up in the new list by identity and then by URI, so a
                    // reloaded list with fresh item objects still finds the track.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The service gets the new list even when it had none before, and then plays from this
            // activity's list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Caches the title view lookup; onStop and playTrack null the cache so the view is looked up
     * again next time.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Sets the local current index even when playback cannot start, so the list selection follows
     * the tap. Playback starts only when the adapter has an item at index and the service is
     * known; the play intent carries the index, and the same intent binds the service if it is not
     * yet bound.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Flag 1 is BIND_AUTO_CREATE, so the bind creates the service if it is not
                // running.
                this.bindService(intent, this.playbackConnection, 1);
            }
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index holds an item, the
     * item is not a live stream and, for ringtones, the device has telephony; the first failure
     * shows a toast and stops. On success SetRingtoneService gets the item, the playlist folder
     * and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Audio269595.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type (1) needs telephony; notification and alarm sounds
                    // can still be set.
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps 4 to the alarm name, 1 to ringtone and 2 to notification; any other value, such as 3,
     * throws IllegalArgumentException, so callers pass sound types rather than request codes.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        return this.getString(resId);
    }

    /**
     * Lower-cases "Soundboard" and appends "_event", giving "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Refreshes the playlist from resources: the manager gets a descriptor with this id, the
     * current repeat and shuffle modes and this class name, then an EXPAND intent naming the four
     * resource arrays and the JSON file to save to. The spinner starts here and stops when
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269595.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio269595_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same id is used for the playlist built directly in onCreate.
        playlistExpander.id = "Audio269595/playlist_22";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        // The descriptor is stored with the manager before the service is started.
        Audio269595_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269595_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269595_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio269595_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269595_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269595_playlist.json");
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards, then restores the scroll. With a service present it runs any pending
     * auto-play; without one the flags stay set for onServiceConnected.
     */
    private void setupList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio269595));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on a different playlist; a list that is already playing or paused here is
                // left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                // Cleared whether or not playback started, so the intent's auto-play track is
                // tried only once.
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * The stored preference comes first; because loadRepeatModePref falls back to OFF when the key
     * is missing, the playlist and service values are used only if it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatModePref();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Yields SEQUENTIAL, the value the local starts with; the branches below run only for a null
     * start value.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stored names come from setRepeatMode using name(), so valueOf parses them back; a missing
     * key gives OFF.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.dranenix.voicesofmlbb.SoundBoardActivity", 0);
        return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same lazy lookup as setStatusText; a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Reads "listIndex" from the activity's private preferences, default 0, and scrolls to it;
     * nothing happens before the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int position = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, when no row is fully visible, is saved as 0 so
     * restoreScrollPosition gets a valid position.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and its playlist counts as the same as this activity's;
     * broadcasts and prev/next use it to tell whether the service is playing this list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 no runtime grant is needed, so the check passes at once.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE; a null manager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With the menu item present, its action view is expanded now and the flag cleared; without it
     * the flag is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean spinning;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            spinning = false;
        } else {
            spinning = true;
        }
        this.refreshSpinning = spinning;
    }

    /**
     * Collapses the action view if the item exists and clears the deferred request either way.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Publishes the current playlist to the manager, then starts SAVE with the JSON file name; the
     * manager replies with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio269595.PlaylistManager.action.SAVE", null, this, Audio269595_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio269595_playlist.json");
        Audio269595_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are ignored; a valid one plays the track and logs a Play event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        Audio269595.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio269595");
    }

    /**
     * Adds only the enabled actions. The group id (1 to 4) picks the action and the item id
     * carries the track index, both decoded in onContextItemSelected; the ringtone entry also
     * needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Activity title from resources, also used for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio269595_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent depends on the "material" check in the shared helper.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen. If the grant is now present and a flow
     * is pending, it moves on to the storage permission step; otherwise the flow is dropped. Every
     * result is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.checkPermissionAndSetAs(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps the transport buttons to service intents. Play pushes this activity's playlist into the
     * service first; prev and next go to the service only when it is playing this list, otherwise
     * they just move the local selection and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Handing over the playlist makes Play start this list even when the service last
                // played another one.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 1;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Without a playlist the index sent is 0.
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                this.startService(intent);
                Audio269595.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio269595");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is busy with another list or unbound, prev only changes which row
            // is current here.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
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
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // For example OFF becomes ONE_TRACK with the repeating-current-song toast, and
            // ALL_TRACKS returns to OFF.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Item id is the track index and group id the action: 1 to 3 set-as, 4 share, 6 track info, 11
     * download and play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18
     * restart, 19 delete cache. Id -1 and unknown groups go to super; groups 11, 14 and 15 also
     * log a Play event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        boolean logPlay = false;
        switch (groupId) {
            case 1: {
                if (!this.ringtoneMenuEnabled) break;
                // WRITE_SETTINGS must be granted before the storage permission step; otherwise the
                // user is sent to the system settings screen first.
                if (this.canWriteSettings()) {
                    this.checkPermissionAndSetAs(1, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(1, itemId);
                break;
            }
            case 2: {
                if (!this.notificationMenuEnabled) break;
                if (this.canWriteSettings()) {
                    this.checkPermissionAndSetAs(2, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(2, itemId);
                break;
            }
            case 3: {
                if (!this.alarmMenuEnabled) break;
                if (this.canWriteSettings()) {
                    this.checkPermissionAndSetAs(3, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(3, itemId);
                break;
            }
            // Shares the item's now-playing text as plain text; an empty text is replaced by the
            // theme name in the listening_to format.
            case 4: {
                if (!this.shareMenuEnabled) break;
                Intent shareIntent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String text = this.buildNowPlayingText(audioItem);
                        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeColor)) : text;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
                break;
            }
            // Stores the item before showDialog(3), because onPrepareDialog for the progress
            // dialog starts the lookup from pendingTrackItem.
            case 6: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) break;
                this.pendingTrackItem = audioItem;
                this.showDialog(3);
                break;
            }
            // Downloads a cacheable, non-live track and plays it afterwards. The PLAY intent
            // carries the index, player type, playlist id, manager prefix, title and a pending
            // intent that reloads the playlist JSON, and is wrapped in a PendingIntent handed to
            // the cache service. Each PendingIntent takes a fresh id from IdGenerator, because
            // equal intents with the same request code would be reused.
            case 11: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                int requestCode = IdGenerator.nextId();
                Playlist currentPlaylist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio269595_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                }
                Intent loadIntent = Audio269595_PlaylistManager.createLoadIntent(this, "Audio269595_playlist.json");
                playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent != null) {
                    // The bound service gets the PendingIntent directly; otherwise a DOWNLOAD
                    // intent with AUTOPLAY true carries it to the service.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent);
                        this.startService(downloadIntent);
                    }
                    logPlay = true;
                    break;
                }
                // A null PendingIntent means nothing can start playback after the download, so the
                // user is told and nothing is logged.
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                break;
            }
            // Same checks as download-and-play, but AUTOPLAY false and no play intent.
            case 12: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLiveStream()) break;
                if (this.audioCacheService == null) {
                    Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                this.audioCacheService.download(audioItem.uri);
                break;
            }
            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13: {
                if (this.playlist == null || this.audioCacheService == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) break;
                this.audioCacheService.cancelDownload(audioItem.uri);
                break;
            }
            case 14:
            case 15: {
                this.playTrack(itemId);
                logPlay = true;
                break;
            }
            case 16: {
                // Pause and stop act only on a track the service holds in this same playlist and
                // that is playable, so they cannot stop another screen's playback.
                if (this.audioService == null || this.playlist == null) break;
                if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId))) break;
                this.audioService.playerType = 1;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null) break;
                if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId))) break;
                this.audioService.playerType = 1;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            // Restart seeks the service to 0 and resets the track's cache progress; when the
            // service plays another list only the cache progress is reset. Rows redraw only if one
            // of these happened.
            case 18: {
                if (this.audioService == null || this.playlist == null) break;
                boolean changed = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setCacheProgress(this.playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setCacheProgress(this.playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) break;
                if (this.audioCacheService == null) {
                    Intent intent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                    break;
                }
                this.audioCacheService.deleteCache(audioItem.uri);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Logged once after the switch for the actions that start playback.
        if (logPlay) {
            Audio269595.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Soundboard", "Play", "Audio269595");
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle, reads the auto-play
     * extra and then gets the playlist. If the manager is idle, an expandable playlist is loaded
     * from its saved file and any other is built from resources and shown at once; if the manager
     * is busy, the activity waits for its broadcast and shows the spinner while expanding.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio269595_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ThemeHelper.getThemeColor(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // trackInfoPending becomes true when the info dialog was showing or a lookup was under
            // way; it picks the maximum age passed to the playlist load below.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // Same key onSaveInstanceState writes.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString(TRACK_INFO_STATE_TITLE_KEY);
            this.trackInfoAlbum = bundle.getString(TRACK_INFO_STATE_ALBUM_KEY);
            this.trackInfoArtist = bundle.getString(TRACK_INFO_STATE_ARTIST_KEY);
            this.trackInfoYear = bundle.getString(TRACK_INFO_STATE_YEAR_KEY);
            this.trackInfoShoutcast = bundle.getString(TRACK_INFO_STATE_SHOUTCAST_KEY);
            this.trackInfoDescription = bundle.getString(TRACK_INFO_STATE_DESCRIPTION_KEY);
            this.trackInfoScrollY = bundle.getInt(TRACK_INFO_STATE_SCROLL_KEY, 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            // A spinner wanted before the menu existed is restored, so onCreateOptionsMenu can
            // start it.
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit AutoPlayTrack extra starts playback on entry; this flag is not set
        // here.
        this.pendingAutoPlay = false;
        if (!Audio269595_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269595_track_types, R.array.Audio269595_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; with track info showing or
                // pending, a maximum age of 0 is passed instead.
                this.loadPlaylistIfStale(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio269595/playlist_22";
                // The four resource arrays (files, titles, descriptions, types) are read together
                // into tracks for the playlist.
                Playlist.PlaylistExpander withResources = playlistExpander.addTracks(this, R.array.Audio269595_track_files, R.array.Audio269595_track_titles, R.array.Audio269595_track_descriptions, R.array.Audio269595_track_types);
                withResources.source = Playlist.PlaylistSource.MANUAL;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.className = this.getClass().getName();
                this.playlist = withResources.build();
                // The playlist is ready now, so the list can be filled without waiting for a
                // broadcast.
                this.setupList();
            }
        } else {
            if (bundle == null) {
                // On a fresh start the expandable flag is recomputed; a restored start keeps the
                // values read from the bundle.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio269595_track_types, R.array.Audio269595_track_files);
            }
            if (Audio269595_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Stored for onPause to compare against.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress shown during a
     * lookup. The activity keeps each built dialog until removeDialog, and onPrepareDialog runs on
     * every showDialog to refresh its content.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later save does not
                        // bring the dialog back.
                        Audio269595.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio269595.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running task with interruption
                        // and removes the dialog, so the next lookup builds a fresh one.
                        if (Audio269595.this.trackInfoTask != null) {
                            Audio269595.this.trackInfoTask.cancel(true);
                            Audio269595.this.trackInfoTask = null;
                            Audio269595.this.pendingTrackItem = null;
                            Audio269595.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Shows the share action always (value 2) when enabled and otherwise removes it. The refresh
     * item stays only for expandable playlists, and a spinner requested earlier starts now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument super overload finishes the menu with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Loads the banner again once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the activity really ends; during a configuration change
     * retainingInstance is true and the stop is skipped. Any lookup is cancelled and the service
     * reference dropped.
     */
    @Override
    public void onDestroy() {
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; handled is false for unknown items, the shuffle items and repeat
     * items without a playlist, and those go on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This screen has no current track to jump to, so a toast says so.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Scroll is saved before expanding so setupList restores it on the new list.
                this.saveScrollPosition();
                this.expandPlaylist();
                Audio269595.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio269595");
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // An active service provides its now-playing text, ignored when it equals the
                // no_track string, plus a remote item's URI; otherwise the playlist's current item
                // supplies the text.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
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
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // super runs only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list scroll and clears retainingInstance; because
     * onRetainCustomNonConfigurationInstance runs after onPause, the flag can be true only between
     * a retain request and the matching onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Only stop playback when leaving, not when the screen is merely rotating.
                if (this.displayRotation == rotation) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track-info fields: each non-empty section shows its heading,
     * divider and text (VISIBLE, 0), an empty one hides all three (GONE, 8). Dialog 3 starts the
     * lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the view is laid out and its content
                            // height is known; scrolling earlier would stop at 0.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio269595.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Picks the lookup by item type: live streams use StreamInfoTask unless the URI
            // matches lastBadHtml, assets read the file through AssetTrackInfoTask, and the rest
            // use StreamTrackInfoTask. Each task is stored in trackInfoTask so cancel and
            // onDestroy can stop it.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isDifferentFromLastBad(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio269595TrackDownloadListener(this, audioItem));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // Known-bad or null URIs skip the network and show the dialog with empty
                    // stream info.
                    this.showTrackInfo(audioItem, DownloadResult.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                // The same listener serves asset and remote lookups. It clears the pending item so
                // saved state does not restart the lookup.
                TrackInfoCallback listener = new Audio269595TrackInfoLoadedCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
                    this.trackInfoTask = assetTrackInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist.folder;
                        // For example folder "sounds" and URI "a.mp3" give "sounds/a.mp3"; a null
                        // or empty folder leaves the URI as the asset path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTrackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // An unreadable asset still ends in a dialog: task state is cleared and
                        // the info dialog opens with only the item's own title and description.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Audio269595.this.removeDialog(3);
                                    Audio269595.this.fillTrackInfo(audioItem, DownloadResult.empty());
                                    Audio269595.this.trackInfoScrollY = 0;
                                    Audio269595.this.showingTrackInfo = true;
                                    Audio269595.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamTrackInfoTask remoteTrackInfoTask = new StreamTrackInfoTask(listener);
                this.trackInfoTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item the progress dialog is removed rather than left spinning.
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio269595.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entry matching the current repeat mode; anything other than ONE_TRACK or
     * ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 0 in grantResults is PERMISSION_GRANTED; codes 1, 2 and 3 set ringtone, notification and
     * alarm sounds for the stored index. The pending fields are cleared for every code, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED status starts a new expansion, and SAVED reloads
     * the saved file if it is older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio269595_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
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
     * Marks the coming destroy as a configuration change before super builds the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track-info and refresh state for onCreate. The scroll offset is written only while the
     * dialog is showing; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_STATE_SCROLL_KEY, this.trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_STATE_TITLE_KEY, this.trackInfoTitle);
        bundle.putString(TRACK_INFO_STATE_ALBUM_KEY, this.trackInfoAlbum);
        bundle.putString(TRACK_INFO_STATE_ARTIST_KEY, this.trackInfoArtist);
        bundle.putString(TRACK_INFO_STATE_YEAR_KEY, this.trackInfoYear);
        bundle.putString(TRACK_INFO_STATE_SHOUTCAST_KEY, this.trackInfoShoutcast);
        bundle.putString(TRACK_INFO_STATE_DESCRIPTION_KEY, this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds SoundboardService with the START action unless already bound or
     * binding, and registers each local receiver once; the null checks keep repeated onStart calls
     * from registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent names SoundboardService, and playbackConnection stores what it binds
            // to as audioService.
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.playbackConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED");
            filter.addAction("com.dranenix.voicesofmlbb.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dranenix.voicesofmlbb.Audio269595.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269595.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dranenix.voicesofmlbb.Audio269595.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds, unregisters the three receivers and drops view references so they
     * are looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio269595_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * -1 is ignored, so the previous toolbar color stays.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    /**
     * A Home press stops playback, except while the instance is being retained for a configuration
     * change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    /**
     * The screen uses the audio_main layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's playlist with
     * the current repeat and shuffle modes, sync it into the service and rebuild the list; LOADED
     * also saves it, EXPANDED stops the spinner, and NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.dranenix.voicesofmlbb.Audio269595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced, so the service is updated only if it
                // had no playlist or held the one this activity had before.
                if (Audio269595.this.audioService != null && (Audio269595.this.audioService.getPlaylist() == null || Audio269595.this.audioService.getPlaylist().isSamePlaylist(Audio269595.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Audio269595.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio269595.this.getShuffleMode();
                Playlist loadedPlaylist = Audio269595_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio269595.this.playlist = loadedPlaylist;
                    Audio269595.this.playlist.repeatMode = repeatMode;
                    Audio269595.this.playlist.shuffleMode = shuffleMode;
                    Audio269595.this.syncServicePlaylist(Audio269595.this.playlist);
                    // setupList also runs any pending auto-play now that a playlist exists.
                    Audio269595.this.setupList();
                    Audio269595.this.savePlaylist();
                    if (updateService) {
                        Audio269595.this.audioService.setPlaylist(Audio269595.this.playlist);
                        Audio269595.this.audioService.playerType = 1;
                    }
                }
                return;
            }
            if ("com.dranenix.voicesofmlbb.Audio269595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio269595.this.expandPlaylist();
                return;
            }
            if ("com.dranenix.voicesofmlbb.Audio269595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio269595.this.audioService != null && (Audio269595.this.audioService.getPlaylist() == null || Audio269595.this.audioService.getPlaylist().isSamePlaylist(Audio269595.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Audio269595.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio269595.this.getShuffleMode();
                Playlist expandedPlaylist = Audio269595_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio269595.this.playlist = expandedPlaylist;
                    Audio269595.this.playlist.repeatMode = repeatMode;
                    Audio269595.this.playlist.shuffleMode = shuffleMode;
                    Audio269595.this.syncServicePlaylist(Audio269595.this.playlist);
                    Audio269595.this.setupList();
                    if (updateService) {
                        Audio269595.this.audioService.setPlaylist(Audio269595.this.playlist);
                        Audio269595.this.audioService.playerType = 1;
                    }
                }
                Audio269595.this.stopRefreshSpinner();
                return;
            }
            // Only ERROR reaches the status check; PLAYLIST_SAVED and unknown actions do nothing.
            if (!"com.dranenix.voicesofmlbb.Audio269595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dranenix.voicesofmlbb.Audio269595.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException on a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio269595.this.stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist. STATE_CHANGED
     * redraws the rows, POSITION_CHANGED moves the seek bar and time label, and ERROR shows the
     * message as status text.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio269595.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio269595.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    // The seek bar is looked up on first use; onStop nulls it so a restarted
                    // activity finds its new view.
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (Audio269595.this.seekBar != null) {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is reset from the service duration on every position update,
                        // since the track may have changed.
                        Audio269595.this.seekBar.setMax(audioService.getDuration());
                    }
                    Audio269595.this.seekBar.setProgress(position);
                    Audio269595.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            // TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED cause no change here.
            if (!"com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action) && "com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio269595.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings cache records into line with files on disk and with playback state, on a background
     * thread, and redraws the list if anything changed. host must be set before execute, since
     * every step reads through it.
     */
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        Audio269595 host;

        @Override
        protected final Boolean doInBackground(Void ... params) {
            Playlist playlist = this.host.playlist;
            boolean changed = false;
            if (playlist != null && this.host.audioCacheService != null) {
                // autoCache reflects CachePreferences.isCacheEnabled and autoDelete
                // CachePreferences.isAutoDownloadEnabled.
                boolean autoCache = CachePreferences.isCacheEnabled();
                boolean autoDelete = CachePreferences.isAutoDownloadEnabled();
                if (this.host.audioService != null) {
                    boolean samePlaylist = this.host.playlist.isSamePlaylist(this.host.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as current so
                    // no row here matches.
                    AudioItem currentItem = samePlaylist ? this.host.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.host.playlist.size();
                    // The loop also ends once the task is cancelled, so onStop stops it between
                    // items.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.host.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (this.host.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = this.host.audioCacheService.getCacheItem(uri);
                            // A record marked downloaded whose file is missing, or whose caching
                            // is off, is unmarked.
                            if (cacheItem.downloaded) {
                                if (!(autoCache && this.host.isCachedFilePresent(cacheItem.fileName))) {
                                    this.host.audioCacheService.markDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCache && this.host.isCachedFilePresent(cacheItem.fileName)) {
                                    this.host.audioCacheService.markDownloaded(uri, true);
                                } else {
                                    this.host.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // This state comes from the record fetched before the updates above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded when autoDelete is on, but only
                            // cacheable, non-live ones.
                            if (autoDelete && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    this.host.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.host.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's state follows the service: playing gives STREAMING
                        // or PLAYING, paused gives PAUSED, and stopped leaves it unchanged.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState newState;
                            if (this.host.audioService.isPlaying()) {
                                if (this.host.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!this.host.audioService.isPaused()) continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            this.host.audioCacheService.setCacheStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the playback service only the downloaded-file checks run; playing
                    // states are not touched.
                    int size = this.host.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.host.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!this.host.audioCacheService.isInCache(uri)) continue;
                        CacheItem cacheItem = this.host.audioCacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                            if (autoCache && this.host.isCachedFilePresent(cacheItem.fileName)) continue;
                            this.host.audioCacheService.markDownloaded(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (autoCache && this.host.isCachedFilePresent(cacheItem.fileName)) {
                                this.host.audioCacheService.markDownloaded(uri, true);
                            } else {
                                this.host.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task finished uncancelled, something changed and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!this.isCancelled() && changed && this.host.recyclerView != null) {
                RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it.
     */
    void clearTrackInfoLoading() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Drops the built track-info dialog, so the next showDialog builds its views from the current
     * fields.
     */
    void updateTrackInfoText() {
        removeDialog(2);
    }

    /**
     * Makes the track-info dialog open at its top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

}
