/*
 * Runs a soundboard screen that lists audio tracks, plays them through a bound audio service and
 * hands chosen tracks to a separate service that sets them as ringtone, notification or alarm
 * sound. The playlist is built straight from resource arrays, or, when Playlist.isExpandable says
 * so, it is loaded, expanded and saved as a JSON file by a playlist manager service that reports
 * back through local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio
 * service and registers three local receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so all live service traffic happens between those two calls. Setting a sound
 * passes through a write-settings check and a storage permission check, with the chosen type and
 * row parked in pendingRingtoneType and pendingItemIndex until the results arrive. A track-info
 * dialog runs one background lookup per item and keeps its text fields in the instance state so
 * recreation can redraw it.
 */
package com.dranenix.voicesofmlbb;

import android.Manifest;
import android.annotation.TargetApi;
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
 * The activity is its own click, row-click and context-menu listener, which is why refreshList
 * passes this three times when it builds the PlaylistAdapter.
 */
public class Audio549284 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Named preferences file that holds only the repeat mode; the list scroll position goes to
	 * getPreferences, the activity's own file, under KEY_LIST_INDEX.
	 */
	private static final String PREFS_NAME = "com.dranenix.voicesofmlbb.SoundBoardActivity";
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Base of the playlist file name; PLAYLIST_FILE appends "_playlist.json", giving
	 * "Audio549284_playlist.json".
	 */
	private static final String PLAYLIST_FILENAME_BASE = "Audio549284";
	/**
	 * Playlist id given to every expander this screen builds, so playlists from onCreate and from
	 * expandPlaylist compare as the same list.
	 */
	private static final String PLAYLIST_DIRECTORY = "Audio549284/playlist_87";
	/**
	 * Per-screen cache record that cacheConnection merges into the shared file and then deletes,
	 * once the cache service connects.
	 */
	private static final String CACHE_FILENAME_BASE = "Audio549284_cache.dat";
	private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * 86,400,000 ms is 24 hours (86,400 seconds times 1000); it is the max age sent with LOAD,
	 * except when onCreate sends 0 because track info is on screen or pending.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
	/**
	 * Bundle key for lastBadHtml; the name is kept as it stands because saved bundles use this
	 * exact string.
	 */
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String KEY_STATUS_TEXT = "StatusText";

    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";

    /**
     * Actions broadcast by the audio service; onStart puts all five in the AudioServiceReceiver
     * filter.
     */
    private static final String STATE_CHANGED_ACTION = "com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String TRACK_POSITION_CHANGED_ACTION = "com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_ACTION = "com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED";
    private static final String ERROR_ACTION = "com.dranenix.voicesofmlbb.broadcast.ERROR";

    /**
     * Actions broadcast by the playlist manager; PlaylistManagerReceiver handles loaded, not
     * loaded, expanded and error, and ignores saved.
     */
    private static final String PLAYLIST_SAVED_ACTION = "com.dranenix.voicesofmlbb.Audio549284.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_ACTION = "com.dranenix.voicesofmlbb.Audio549284.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.dranenix.voicesofmlbb.Audio549284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.dranenix.voicesofmlbb.Audio549284.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "com.dranenix.voicesofmlbb.Audio549284.PlaylistManager.broadcast.ERROR";

    /**
     * Ringtone service actions and extras; setSound sends the item, its folder and one
     * RINGTONE_TYPE value under these keys.
     */
    private static final String RINGTONE_SET_ACTION = "com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR_ACTION = "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR";
    private static final String KEY_AUDIO_ITEM = "com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM";
    private static final String KEY_AUDIO_FOLDER = "com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER";
    private static final String KEY_RINGTONE_TYPE = "com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE";

    private static final String EXTRA_TRACK_INDEX = "com.dranenix.voicesofmlbb.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.dranenix.voicesofmlbb.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.dranenix.voicesofmlbb.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.dranenix.voicesofmlbb.extra.AUTOPLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME";

    // Types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * Values sent to the ringtone service; they differ from the menu group numbers below (alarm is
     * 4 here but 3 as TYPE_ALARM), so requestAndSetSound and onRequestPermissionsResult translate
     * between the two sets.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    // Context menu groups
    private static final int TYPE_RINGTONE = 1;
    /**
     * Context menu group ids; TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM also serve as
     * permission request codes, which is how onRequestPermissionsResult knows which sound type was
     * asked for.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;
    private static final int TYPE_SHARE = 4;
    private static final int TYPE_INFO = 6;
    private static final int TYPE_PLAY_WITHOUT_PAUSING = 11;
    private static final int TYPE_DOWNLOAD = 12;
    private static final int TYPE_CANCEL_DOWNLOAD = 13;
    private static final int TYPE_PLAY = 14;
    private static final int TYPE_PLAY_NOW = 15;
    private static final int TYPE_PLAY_PAUSE = 16;
    private static final int TYPE_STOP = 17;
    private static final int TYPE_RESET1 = 18;
    private static final int TYPE_DELETE_FILE = 19;

    /**
     * -1 marks the theme color as not yet read; onCreate fills it from ThemeHelper, and the share
     * fallback text uses its theme name.
     */
    int themeColor = -1;

    private Playlist playlist;

    private boolean serviceBound;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistHolder pendingLoad;

    /**
     * Last text put in the title view, kept so onSaveInstanceState can store it and onCreate can
     * put it back.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * True while the track-info dialog is open; the dialog's OK and cancel handlers reset it, and
     * onCreate uses it to pick a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, and saved in the
     * bundle so a recreated activity can resume the lookup.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTaskRunning;
    /**
     * Compared against item URIs by isNewHtml to decide whether a live stream should be queried
     * again; volatile makes a write on one thread visible to reads on others.
     */
    volatile String lastBadHtml;

    /**
     * Set when the playlist comes from the manager service; it decides whether onStop saves and
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * True when a refresh should show as running but the menu item did not exist yet;
     * onCreateOptionsMenu picks it up.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;

    private boolean playFirstOnConnect;
    /**
     * Row to play once both the playlist and the service are ready, read from the launching
     * intent; -1 means none, and refreshList or onServiceConnected consume it.
     */
    private int autoPlayTrack = -1;

    /**
     * All four permission flags start true and nothing here changes them; the context menu and its
     * handler check them before offering or running an action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause, so onDestroy and
     * onUserLeaveHint can tell a configuration change from a real exit and keep playing through
     * the former.
     */
    private boolean isRetaining;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means no ringtone request is waiting; every permission path resets both fields to -1 once
     * it has acted or been refused.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * One Toast reused by setRepeatMode, so quick taps on the repeat indicator replace its text
     * instead of queuing new toasts.
     */
    private Toast toast = null;

    private int colorSentinelA = -536870913;
    private int colorSentinelB = -536870913;
    private int swatchColor;

    /**
     * Looks up the title view lazily because playTrack and onStop null it; the text is stored in
     * statusText even when no view is found, so it survives recreation.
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
	 * Moves the playlist cursor first, even with no service bound, then only when the adapter
	 * yields an item for the row and the service is bound sends a play intent carrying the row
	 * index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			// The service gets this playlist and non-autoplay mode before the intent is sent, so
			// the index in the intent refers to this list.
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			serviceIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(serviceIntent);
			// Forces setTrackTitle to look the title view up again after a new track starts.
			titleView = null;
			// Binds with the same intent if not yet bound; serviceBinding stops onStart from
			// binding a second time while this request is pending.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

    /**
     * Checks run in order, each failure showing its own toast: external storage mounted, a
     * playlist present, a valid row, not a live stream, and telephony present for ringtones. On a
     * device without telephony, type 1 is refused while types 2 and 4 go through.
     */
    private void setSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                	if (item.type.isLiveStream()) {
                		Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                	} else {
	                    // Only ringtones need a phone; notification and alarm sounds are allowed
	                    // on any device.
	                    if (isPhoneCapable() || type != RINGTONE_TYPE_RINGTONE) {
	                        Intent intent = new Intent(this, SetRingtoneService.class);
	                        intent.putExtra(KEY_AUDIO_ITEM, item);
	                        intent.putExtra(KEY_AUDIO_FOLDER, playlist.folder);
	                        intent.putExtra(KEY_RINGTONE_TYPE, type);
	                        startService(intent);
	                    } else {
	                        Toast.makeText(this,
	                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
	                                .show();
	                    }
                	}
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }


	/**
	 * Maps the three RINGTONE_TYPE values to display names; any other value throws
	 * IllegalArgumentException, and every caller in this class passes one of the three constants.
	 */
	private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
            	throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @SuppressWarnings("deprecation")
    private boolean isPhoneCapable() {
        // A missing TelephonyManager counts as phone-capable, so the ringtone entry stays
        // available rather than being hidden.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true; // fail safe
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @TargetApi(23)
    private boolean canWriteSettings() {
        // Below API 23 no write-settings grant exists, so this returns true and the context menu
        // goes straight to the storage check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

	private static String getAnalyticsEvent() {
		// Builds "soundboard_event" from the fixed type name.
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio549284_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeColor(this);
		}
		boolean havePendingTrackInfo = false;
		// Restores the track-info text, the dialog scroll position, the status text and the
		// refresh flags saved in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_TRACK_INFO_ITEM);
			if (pendingTrackInfoItem != null) {
				havePendingTrackInfo = true;
			}
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh spinner cannot show until the options menu exists, so the saved flag
            // waits for onCreateOptionsMenu.
            refreshInProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }
        this.playFirstOnConnect = false;
		// When the manager is idle this screen builds or requests the playlist itself; while it is
		// loading or expanding, the pending broadcast will deliver the list instead.
		if (!Audio549284_PlaylistManager.isLoadingOrExpanding(this)) {

            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio549284_track_types, R.array.Audio549284_track_files);
            if (playlistExpandable) {

                this.needRefreshAction = true;
                long maxAge;
                // Passes a zero max age instead of 24 hours when the track-info dialog is showing
                // or a lookup is pending.
                if (!showingTrackInfo && !havePendingTrackInfo) {
                    maxAge = PLAYLIST_MAX_AGE_MILLISECS;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Static playlist: built synchronously from the four resource arrays with the
                // saved modes and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_DIRECTORY;
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio549284_track_files,
                        R.array.Audio549284_track_titles, R.array.Audio549284_track_descriptions,
                        R.array.Audio549284_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
		} else {
            // On a fresh start while the manager is busy, the flags are worked out again; after
            // recreation the values restored from the bundle stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio549284_track_types, R.array.Audio549284_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Shows the spinner if an expansion is already running, so it matches the work in
            // progress.
            if (Audio549284_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        // Retrieve the initial rotation value
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
	}

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // trackInfoView is kept so onPrepareDialog can fill its fields and onSaveInstanceState
            // can read its scroll offset.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder adb = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // OK and cancel both clear the flag so a recreated activity does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface arg0) {
                            // Don't leave showingTrackInfo true after canceling
                            showingTrackInfo = false;
                        }

                    });
                dialog = adb.create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the lookup, drops the pending item
                        // so it is not saved and restarted, and removes the dialog so the next
                        // show builds a fresh one.
                        if (trackInfoTaskRunning != null) {
                            trackInfoTaskRunning.cancel(true);
                            trackInfoTaskRunning = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fields are filled only while showingTrackInfo is set; each empty field hides its
            // heading, divider and text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                // The scroll position is restored only when a description is shown, and posted
                // because the ScrollView has not been laid out yet during prepare.
                if (showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription)) {
                    // Restore the previous scroll position of the dialog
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Each time the progress dialog is prepared it starts a lookup for
            // pendingTrackInfoItem; with no item it just removes itself.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its URI differs from lastBadHtml.
                    // Otherwise the dialog shows an empty result, which means the title and
                    // description only.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        // The listener reports back to this activity with the item, and
                        // trackInfoTaskRunning keeps the task so cancel and onDestroy can stop it.
                        StreamInfoTask task = new StreamInfoTask(new Audio549284AudioDownloadListener(this, item));
                        trackInfoTaskRunning = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoCallback listener = new AudioInfoListener(this, item);
                // Assets are read through a file descriptor instead of a URI stream.
                if (item.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    trackInfoTaskRunning = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Joins folder and file name: folder "sounds" and uri "a.mp3" give
                        // "sounds/a.mp3", while a null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTaskRunning = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            // Posting lets onPrepareDialog return before this dialog is removed
                            // and the other one is shown.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }

                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read from its URI by the
                // stream task.
                StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                trackInfoTaskRunning = task;
                task.execute(new String[] { item.uri });
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }

                });
            }
        }
    }

    /**
     * A null or empty value hides all three views; the result is true only when the value is shown
     * and the text view exists, which onPrepareDialog uses to decide on restoring the scroll.
     */
    private boolean showTrackInfoField(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        boolean hasValue = value != null && value.length() > 0;
        int visibility = hasValue ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (text != null) {
            if (hasValue) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
        return hasValue && text != null;
    }

    /**
     * Takes a menu group type (TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM) and a row, not a
     * RINGTONE_TYPE value; the pair is parked so permission callbacks can finish the job later.
     */
    private void requestAndSetSound(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;
        // Request the external storage permission if needed;
        // if we already have it, set the sound now
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the storage permission, either a rationale dialog or the system prompt follows,
        // and the request code is the menu type so onRequestPermissionsResult can pick the sound
        // type.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to user why we need permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Ask for permission
                                    ActivityCompat.requestPermissions(Audio549284.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRingtoneType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // User canceled request: reset
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;

                                default:
                                    // Shouldn't happen: reset
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }

                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // User canceled dialog: reset
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }

                    });
            } else {
                // No explanation needed - request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
                // Request will call setSound(index)
            }
        } else {
            // We already have permission
            switch (ringtoneType) {
                case TYPE_RINGTONE:
                    setSound(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case TYPE_NOTIFICATION:
                    setSound(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case TYPE_ALARM:
                    setSound(pendingItemIndex, RINGTONE_TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Reset values
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * back presses and taps outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog permissionWarning = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        permissionWarning.show();
    }

    /**
     * Parks the request and sends the user to the system write-settings page; onActivityResult
     * resumes it with REQUEST_CODE_WRITE_SETTINGS.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestWriteSettingsThenSet(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Take user to settings to allow the permission
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen uses this package URI to open the page for this
                            // app.
                            intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            // Will come back to onActivityResult()
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // User canceled request: reset
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;

                        default:
                            // Shouldn't happen: reset
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }

            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // User canceled dialog: reset
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }

            });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings page, the grant is checked again; if it was given and a request
        // is parked, flow moves on to the storage permission step through requestAndSetSound.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Find out if the user allowed us to write settings now
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    // We already have all the necessary paramters, so set the sound
                    requestAndSetSound(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                // User canceled, so reset
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        boolean granted;
        // The request codes are the menu types 1 to 3; an empty grantResults array, as when the
        // prompt is interrupted, counts as refused.
        switch (requestCode) {
            case TYPE_RINGTONE:
                granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setSound(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case TYPE_NOTIFICATION:
                granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setSound(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case TYPE_ALARM:
                granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setSound(pendingItemIndex, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                // Any other request code belongs to the parent class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Runs after every branch, so a refused or foreign result also clears any parked request.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The static checker below is shared by every instance.
        return themeChecker.isReachable(this, "material");
    }

    private static ParentChecker themeChecker = new ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549284_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share action is pinned to the toolbar with its own icon; with showShareAction false
        // it is removed from the menu.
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
        // The refresh item is kept only for manager-backed playlists; if a refresh started before
        // the menu existed, showRefreshItem now expands it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshItem();
            }
        } else {
            // Nulled so showRefreshItem and hideRefreshItem skip the menu and only track the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the repeat submenu entry that matches getRepeatMode, with off as the default for
        // any other value.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved first so refreshList can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Refresh", "Audio549284");
                handled = true;
                break;

            // The repeat entries are handled only when a playlist exists; otherwise the item falls
            // through to the parent class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Share text comes from the service's now-playing text when it is active, with a
            // remote item's URI appended after a space; otherwise from the playlist's current
            // item; and when both give nothing, a listening_to line using the theme name.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The placeholder text no_track is not treated as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeTrack(playlist.getCurrentItem());
                }
                String shareText = listeningTo.length() == 0
                        ? getString(R.string.listening_to, ThemeHelper.getThemeName(this, themeColor))
                        : listeningTo;
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        // Unhandled items go to the parent class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Plays the playlist's current row, or row 0 when there is no playlist; nothing happens
        // until the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                serviceIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 1);
                startService(serviceIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio549284");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, previous and next are sent to it;
            // otherwise only the local cursor moves and the list is redrawn to show the new
            // current row.
            if (isPlayingThisPlaylist()) {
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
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
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves the repeat mode one step around OFF, ONE_TRACK, ALL_TRACKS and back
            // to OFF, with a toast naming the new mode.
            switch (getRepeatMode()) {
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored only when a lookup is pending, so onCreate's havePendingTrackInfo is true only
        // when there is something to resume.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view when saving, since nothing tracks it
        // while the user scrolls.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Saves the refresh flags so onCreate and onCreateOptionsMenu can restore the spinner and
        // the refresh action after recreation.
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
	public void onStart() {
		super.onStart();

		playerStreamType = PodcastPreferences.getPlayerType(this);

        // Binds only if neither bound nor already binding; the bind targets SoundboardService, and
        // onServiceConnected treats the binder's service as an AudioService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dranenix.voicesofmlbb.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 1);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so each start/stop cycle registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(TRACK_POSITION_CHANGED_ACTION);
            filter.addAction(TRACK_CHANGED_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(SET_RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops playback when the screen is paused without a rotation change: a start rotation of
		// 0 that is still 0 stops the sound, while a change to 1 keeps it playing through
		// recreation.
		if (audioService != null && audioService.isPlaying()) {
            // If playing and the orientation has not changed, stop playback
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (initialRotation == rotation) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
        }
        // Saves the scroll position so the list can return to it later.
        saveListPosition();
		// Cleared here so a later destroy that follows is treated as a real exit unless a new
		// retain call sets it again.
		isRetaining = false;
	}

	@Override
	public void onStop() {
        super.onStop();
        // A manager-backed playlist is saved unless the manager is already saving or expanding,
        // which avoids two writes to one file.
        if (playlistExpandable) {

            if (!Audio549284_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The sync task works on this activity's fields, so it is cancelled before they go stale.
        if (cacheSyncTask != null) {
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        // Unbinding resets both binding flags so the next onStart binds again.
        if (serviceBound) {

            unbindService(serviceConnection);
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
        // Views are dropped so they are looked up again after restart.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
	}

	@Override
	public void onDestroy() {
		// Playback is stopped on a real exit; during a configuration change isRetaining keeps it
		// running.
		if (audioService != null && !isRetaining) {
            if (audioService.isPlaying()) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        }
		// Cancels any track-info lookup so it cannot post dialogs to a destroyed activity.
		if (trackInfoTaskRunning != null) {
			trackInfoTaskRunning.cancel(true);
			trackInfoTaskRunning = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		isRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, the manager's saved status decides the next step: an expanded
        // list is expanded again, and a saved list is reloaded with a 24-hour max age.
        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio549284_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
        // A swatch of -1 is ignored and the previous color kept.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving by the Home key stops playback, except during a configuration change.
        if (audioService != null && !isRetaining) {
            if (audioService.isPlaying()) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        }
    }

	/**
	 * Asks the manager to load PLAYLIST_FILE no older than maxAgeMilliSecs;
	 * PlaylistManagerReceiver listens for the loaded or not-loaded broadcast that settles it.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.Audio549284.PlaylistManager.action.LOAD",
				null, this, Audio549284_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
		serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(serviceIntent);
	}

	/**
	 * The intent carries only the file name, so the playlist travels through setSharedPlaylist,
	 * which must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.Audio549284.PlaylistManager.action.SAVE",
				null, this, Audio549284_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
		Audio549284_PlaylistManager.setSharedPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Shares an expander playlist that has the id, modes and class name but no tracks yet, and
	 * passes the four resource array ids so the manager can fill it and save it afterwards.
	 */
	private void expandPlaylist() {

		// Uses the application context so the request does not hold this activity.
		Intent serviceIntent = new Intent("com.dranenix.voicesofmlbb.Audio549284.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio549284_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_DIRECTORY;
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio549284_PlaylistManager.setSharedPlaylist(expander.build());

		serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio549284_track_files);

		serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio549284_track_titles);

		serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio549284_track_descriptions);

		serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio549284_track_types);
		serviceIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
		serviceIntent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// Shows the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshItem();
	}

	/**
	 * Each entry's group is its action type and its item id is the row, which is how
	 * onContextItemSelected recovers both; nothing is added for an invalid row.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with telephony.
			if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(TYPE_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(TYPE_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(TYPE_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
				menu.add(TYPE_SHARE, index, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
    public final void onItemClick(int clickIndex) {
        // Negative rows, such as a click that resolves to no position, are ignored.
        if (clickIndex < 0) {
            return;
        }
        playTrack(clickIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio549284");
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The row travels in the menu item id; -1 means the entry did not come from this row menu
		// and goes to the parent class.
		int index = item.getItemId();
		if (index == -1) {
			handled = super.onContextItemSelected(item);

		} else {
			switch (item.getGroupId()) {
			case TYPE_RINGTONE:
                if (ringtoneAllowed) {
                    // Setting a sound first needs the write-settings grant and then the storage
                    // permission; with the first missing, the settings page comes first and
                    // onActivityResult resumes the chain.
                    if (canWriteSettings()) {
                        // We already have all the necessary paramters, so set
                        // the sound
                        requestAndSetSound(TYPE_RINGTONE, index);
                    } else {
                        requestWriteSettingsThenSet(TYPE_RINGTONE, index);
                    }
                }
				handled = true;
				break;

			case TYPE_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        // We already have all the necessary paramters, so set
                        // the sound
                        requestAndSetSound(TYPE_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsThenSet(TYPE_NOTIFICATION, index);
                    }
                }
				handled = true;
				break;

			case TYPE_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        // We already have all the necessary paramters, so set the
                        // sound
                        requestAndSetSound(TYPE_ALARM, index);
                    } else {
                        requestWriteSettingsThenSet(TYPE_ALARM, index);
                    }
                }
				handled = true;
				break;

			case TYPE_PLAY_PAUSE:
				// Pause and stop act only when the service is playing this playlist and the chosen
				// row is its current track.
				if (audioService != null && playlist != null) {
					boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingThis && playlist.isCurrentIndex(index)) {
						audioService.playerType = 1;
                        audioService.setAutoPlay(false);

						Intent serviceIntent = new Intent(
								audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				handled = true;
				break;

			case TYPE_STOP:
				if (audioService != null && playlist != null) {
					boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlayingThis && playlist.isCurrentIndex(index)) {
						audioService.playerType = 1;
                        audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				handled = true;
				break;

			case TYPE_PLAY:
			case TYPE_PLAY_NOW: {
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio549284");
            }
				handled = true;
				break;

			// For a cacheable, non-live item, starts a download that fires a play intent on
			// completion; a fresh IdGenerator id as request code keeps each PendingIntent from
			// replacing an earlier one.
			case TYPE_PLAY_WITHOUT_PAUSING : {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()) {
						int downloadId = IdGenerator.nextId();
						Playlist playlist = this.playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent(
								"com.dranenix.voicesofmlbb.audio.action.PLAY", null, this,
								AudioService.class);

						playIntent.putExtra(EXTRA_TRACK_INDEX, index);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 1);
						if (playlist != null) {
	        				playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
	        			}
	            		playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX",
        						Audio549284_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", trackTitle);
						}
						// The load intent lets the audio service ask the manager to reload this
						// playlist file when it plays.
						Intent loadIntent = Audio549284_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
						PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                IdGenerator.nextId(), loadIntent, 0);
						playIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
						PendingIntent pendingPlayIntent = PendingIntent
								.getService(this, downloadId, playIntent, 0);
						if (pendingPlayIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes to it as a start intent with the autoplay extras.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri,
										false, true,
										pendingPlayIntent);
							} else {
								Intent intent = new Intent(
										ACTION_CACHE_DOWNLOAD, null,
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								intent.putExtra(EXTRA_AUTOPLAY, true);
								intent.putExtra(
										"com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT",
										pendingPlayIntent);
								startService(intent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Soundboard", "Play", "Audio549284");
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
				handled = true;
				break;

			case TYPE_DOWNLOAD : {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Downloads only cacheable, non-live items, through the bound cache service or
					// a start intent when it is not bound.
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent(
									ACTION_CACHE_DOWNLOAD, null,
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						}
					}
				}
			}
				handled = true;
				break;

			case TYPE_CANCEL_DOWNLOAD : {
				// Cancelling needs the bound cache service; without it the entry does nothing.
				if (playlist != null && audioCacheService != null) {
		            AudioItem audioItem = playlist.getItem(index);
		            if (audioItem != null) {
		            	audioCacheService.cancelDownload(audioItem.uri);
		            }
		        }
			}
				handled = true;
				break;

			// For the playing track, seeks to 0 and clears its cache progress; for any other row,
			// clears only the progress; the list redraws only if something changed.
			case TYPE_RESET1: {
				boolean refresh = false;
				if (audioService != null && playlist != null) {
					boolean isPlayingThis = (playlist.isSamePlaylist(audioService.getPlaylist()));
					if (isPlayingThis && playlist.isCurrentIndex(index)) {
						audioService.playerType = 1;
                        audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService
									.setCacheProgress(
											playlist.getUri(index), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService
								.setCacheProgress(
										playlist.getUri(index), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
				handled = true;
				break;

			// Deletes the cached copy directly or through a DELETE intent when the cache service
			// is not bound.
			case TYPE_DELETE_FILE : {

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null,
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							startService(intent);
						}
					}
				}
			}
				handled = true;
				break;

			case TYPE_SHARE:
                if (shareAllowed) {
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String listeningTo = null;
                            String desc = describeTrack(audioItem);

                            // describeTrack wraps its result in the listening_to string, so the
                            // theme-name fallback applies only if that wrapped text is empty.
                            if (desc.length() > 0) {
                                listeningTo = desc;
                            } else {
                                listeningTo = getString(R.string.listening_to,
                                        ThemeHelper.getThemeName(this, themeColor));
                            }
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            startActivity(sharingIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
				handled = true;
				break;

			case TYPE_INFO: {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Only the pending item is set here; onPrepareDialog for the progress
						// dialog starts the lookup.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				handled = true;
			}
				break;

			default : {
				handled = super.onContextItemSelected(item);
			}
				break;
			}
		}
		return handled;
	}

	 /**
	  * If the menu item does not exist yet, only refreshInProgress is set and onCreateOptionsMenu
	  * expands the item later; once expanded, the flag is cleared.
	  */
	 private void showRefreshItem() {
		 if (refreshMenuItem != null) {
			 android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			 refreshInProgress = false;
		 } else {
			 refreshInProgress = true;
		 }
	 }

	 /**
	  * Clears the flag even with no menu item, so a later menu build does not show a stale
	  * spinner.
	  */
	 private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			 android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	 }

	 /**
	  * The local starts at SEQUENTIAL, so the result is SEQUENTIAL; expanders and the shuffle
	  * indicator read this value.
	  */
	 private Playlist.ShuffleMode getShuffleMode() {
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
	  * The saved preference wins; only when loadRepeatMode returns null does the mode come from
	  * the playlist, then the service, then OFF.
	  */
	 private Playlist.RepeatMode getRepeatMode() {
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
	  * Missing preferences read as OFF; a stored string that is not a RepeatMode constant name
	  * makes valueOf throw IllegalArgumentException.
	  */
	 private Playlist.RepeatMode loadRepeatMode() {
		 SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		 return preferences != null
				 ? Playlist.RepeatMode.valueOf(preferences.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
				 : null;
	 }

	 /**
	  * Pushes the mode to the service, the playlist and the preferences, so getRepeatMode returns
	  * it after restart; commit writes synchronously.
	  */
	 private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		 if (audioService != null) {
			 audioService.setRepeatMode(repeatMode);
		 }
		 if (playlist != null) {
			 playlist.repeatMode = repeatMode;
		 }
		 SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		 if (preferences != null) {
			 SharedPreferences.Editor editor = preferences.edit();
			 if (editor != null) {
				 editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				 editor.commit();
			 }
		 }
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

	 /**
	  * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION).
	  */
	 private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, index);
					editor.commit();
				}
			}
		}
	 }

	 /**
	  * Scrolls back to the saved row, with 0 as the default.
	  */
	 private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	 }

	 /**
	  * Builds the adapter on the first call and swaps the playlist into it on later calls, then
	  * restores the scroll position.
	  */
	 private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio549284);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
            // The requested row plays only if the service is stopped, or paused on another
            // playlist; autoPlayTrack is cleared either way so it fires at most once.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) {
                      playTrack(autoPlayTrack);
                }
				autoPlayTrack = -1;
			} else if (playFirstOnConnect) {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) {
                      playTrack(0);
                }
			} else {
                // With nothing to auto-play, playFirstOnConnect is already false, so nothing is
                // left to reset.
                return;
            }
            playFirstOnConnect = false;
		}
	 }

	 // Hands the new playlist to the audio service, keeping its current track
	 private void attachPlaylistToService(Playlist newPlaylist) {
		 if (audioService != null && newPlaylist != null) {
			 Playlist servicePlaylist = audioService.getPlaylist();
			 if (servicePlaylist != null) {
				 Playlist.prepare();
				 // matches compares against the playlist field, which the manager receiver has
				 // already set to newPlaylist; only a service list with the same identity passes
				 // on its position.
				 if (!servicePlaylist.matches(playlist)) {
					 if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						 return;
					 }
					 int index = servicePlaylist.getCurrentIndex();
					 // If the service's index is -1 or no longer holds the playing item, the
					 // playing item is looked up in the new list, first as an object and then by
					 // URI; for example, an item at service index 5 that now sits at row 3 gives
					 // index 3.
					 if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index),
							 audioService.getCurrentItem()))) {
						 AudioItem audioItem = audioService.getCurrentItem();
						 if (audioItem != null) {
							 index = newPlaylist.indexOf(audioItem);
							 if (index == -1) {
								 index = newPlaylist.indexOfUri(audioItem.uri);
							 }
						 } else {
							 index = -1;
						 }
					 }
					 // The cursor moves only to a valid row, so a track missing from the new list
					 // leaves the new list's own cursor in place.
					 if (newPlaylist.isValidIndex(index)) {
						 newPlaylist.setCurrentIndex(index);
					 }
				 }
				 // Carries the playback state across so the rows show the right play or pause
				 // state.
				 newPlaylist.playbackState = audioService.getPlaybackState();
			 }
			 audioService.setPlaylist(newPlaylist);
			 audioService.playerType = 1;
		 }
	 }

	 /**
	  * True from a bind request until onStop; onStart checks it with serviceBound to avoid binding
	  * twice.
	  */
	 private boolean serviceBinding = false;
	 private boolean isPlayingThisPlaylist() {
		 return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	 }
	 private PlayerType playerStreamType = PlayerType.STREAM;

	 private ServiceConnection serviceConnection = new ServiceConnection() {

	 @Override
	 public void onServiceConnected(ComponentName name, IBinder service) {
		 // The binder holds a reference to the service, read here as an AudioService.
		 audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
		 serviceBound = true;
		 if (playlist != null && audioService != null) {
			 Playlist servicePlaylist = audioService.getPlaylist();
			 // A service with no or an empty playlist takes this one; one with the same playlist
			 // is adopted instead, so the activity and the service share one object and its
			 // current index.
			 if (servicePlaylist == null || servicePlaylist.size() == 0) {
				 // Uninitialized; give it our playlist
				 audioService.setPlaylist(playlist);
				 audioService.playerType = 1;
				 audioService.setAutoPlay(false);
			 } else if (playlist.isSamePlaylist(servicePlaylist)) {
				 playlist = servicePlaylist;
				 audioService.playerType = 1;
                 audioService.setAutoPlay(false);
				 PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				 if (playlistAdapter != null) {
					 playlistAdapter.setPlaylist(servicePlaylist);
				 }
			 }
			 // An explicit row from the launching intent takes precedence over playing the first
			 // row.
			 if (autoPlayTrack >= 0) {
				 playTrack(autoPlayTrack);
				 autoPlayTrack = -1;
				 playFirstOnConnect = false;
			 } else if (playFirstOnConnect) {
				 playTrack(0);
				 playFirstOnConnect = false;
			 }
		 }
	 }

	 @Override
	 public void onServiceDisconnected(ComponentName name) {
		 // Only the flag is cleared; audioService keeps its reference until onDestroy.
		 serviceBound = false;
	 }
	 };

	 private ServiceConnection cacheConnection =
	 new ServiceConnection() {

	 @Override
	 public void onServiceConnected(ComponentName name, IBinder service) {
		 // On connect, the cache service switches to the shared cache file and folds in this
		 // screen's own file, which mergeAndDelete then removes.
		 audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
		 cacheBound = true;
		 audioCacheService.setCurrentFile(SHARED_CACHE_FILENAME);
		 audioCacheService.mergeAndDelete(CACHE_FILENAME_BASE);
	 }

	 @Override
	 public void onServiceDisconnected(ComponentName name) {
		 cacheBound = false;
		 pendingLoad = null;
	 }

	 };

    /**
     * Each tick flips the current-time view between visible and invisible, giving a blink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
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

    private boolean titleVisible = false;

    /**
     * Copies the service position to the seek bar and time label once, then reschedules itself
     * every 1000 ms while playing; it stops when playback stops or the service or seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null || seekBar == null) {

                return;
            }
            int trackPosition = audioService.getCurrentPosition();
            // A position of -1 shows "0:00" on the label.
            if (trackPosition != -1) {
                seekBar.setProgress(trackPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(trackPosition));
                }
            } else {
                seekBar.setProgress(trackPosition);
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

    };

    /**
     * Created with the activity on the main thread, so posted runnables run there and can touch
     * dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Ids for the deprecated managed-dialog API used by showDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the write-settings page, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Resolves to "Audio549284_playlist.json"; it is package-visible so other classes can read it.
     */
    static final String PLAYLIST_FILE = PLAYLIST_FILENAME_BASE + "_playlist.json";

    /**
     * Ignores every broadcast unless the service is playing this playlist, so another screen's
     * playback cannot move this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if (STATE_CHANGED_ACTION.equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (TRACK_POSITION_CHANGED_ACTION.equals(action)) {
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        // The maximum is set from the duration before the progress, so the
                        // position is not clamped to a stale maximum.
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
            } else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {

            } else if (TRACK_CHANGED_ACTION.equals(action)) {

            } else if (ERROR_ACTION.equals(action)) {
                // Error text replaces the title and, through setTrackTitle, is saved across
                // recreation.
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
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (RINGTONE_SET_ACTION.equals(action)) {
                // Currently does nothing
            } else if (SET_RINGTONE_ERROR_ACTION.equals(action)) {
                // Currently does nothing
            }
        }

    }

    /**
     * Handles the manager's replies; repeat and shuffle modes are read before the playlist is
     * replaced, since getRepeatMode can fall back to the old playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                boolean shouldPlay = false;
                // Works out whether the service is idle or on this same list, comparing against
                // the old playlist before it is replaced.
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    shouldPlay = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio549284_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    // A freshly loaded list is saved back at once.
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // When no usable saved file exists, the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                boolean shouldPlay = false;
                if (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    shouldPlay = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio549284_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    // No save here, because expandPlaylist already asked the manager to save after
                    // expanding.
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshItem();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
                // Nothing to do
            } else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                String status = intent.getStringExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus;
                    // valueOf throws IllegalArgumentException if the status is not a
                    // PlaylistStatus name; only ERROR_EXPANDING changes anything, by hiding the
                    // spinner.
                    playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:

                            break;
                    }
                }
            }
        }

    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int initialRotation = -1;

	/**
	 * Clears the running task and item at once, then posts the dialog swap to the main-thread
	 * handler so it runs there whichever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoTaskRunning = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
		    		removeDialog(DIALOG_GETTING_TRACK_INFO);
		    		setTrackInfo(item, result);
		    		trackInfoScrollY = 0;
		    		showingTrackInfo = true;
		    	    showDialog(DIALOG_TRACK_INFO);
		    		isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A non-empty result adds the song title after a blank line and builds a status block from the
	 * listener counts and bitrate; otherwise the title stands alone and the block is empty.
	 * Artist, album and year are cleared in both cases, which hides those sections.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult result) {
		if (result != null && result != DownloadResult.empty()) {
			String osn = System.getProperty("line.separator");
			String title = item.title;
			if (result.getSongTitle().length() > 0) {
				title = item.title + osn + osn + result.getSongTitle();
			}
			// A non-zero status shows the online label, zero the offline one, and each figure goes
			// on its own line joined by the system line separator osn.
			String description =
				((result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
				+ osn
				+ getString(R.string.metadata_current_listeners,
					result.currentListeners, result.uniqueListeners)
					+ osn
					+ getString(R.string.metadata_peak_listeners,
						result.peakListeners)
						+ osn
						+ getString(R.string.metadata_max_listeners,
							result.maxListeners)
							+ osn
							+ getString(R.string.metadata_bitrate,
								result.bitrate);
			trackInfoTitle = title;
			trackInfoShoutcast = description;
		}
		else {
			trackInfoTitle = item.title;
		    trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
	    trackInfoDescription = item.description;
	}
	
	private boolean isNewHtml(String html) {
		boolean isNew = false;
		// True only for a non-null value that differs from lastBadHtml. A null value is never
		// new.
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				isNew = true;
			}
		}
		return isNew;
	}

	/**
	 * True only with a bound cache service, a non-empty path, and a file at the service's local
	 * path for it.
	 */
	private boolean isCacheFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getLocalPath(path)).exists();
	}
	
	/**
	 * Builds "title (album, artist, year)" from whichever parts exist, so title "Intro" with
	 * artist "Band" and nothing else gives "Intro (Band)". A remote item gets its URI after a
	 * space; with no title the URI alone is used, and the result is always wrapped in
	 * listening_to.
	 */
	private String describeTrack(AudioItem audioItem) {
		String listeningTo = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean gotAlbum = (album != null && album.length() > 0);
				boolean gotArtist = (artist != null && artist.length() > 0);
				boolean gotYear = (year != null && year.length() > 0);
				if (gotAlbum || gotArtist || gotYear) {
					StringBuilder sb = new StringBuilder();
					sb.append(title);
		    		sb.append(" (");
		    		if (gotAlbum) {
		    			sb.append(album);
		    			if (gotArtist) {
		    				sb.append(", ");
		    				sb.append(artist);
		    			}

		    			if (gotYear) {
		    				sb.append(", ");
		    				sb.append(year);
		    			}
		    		} else if (gotArtist) {
		    			sb.append(artist);
		    			if (gotYear) {
		    				sb.append(", ");
		    				sb.append(year);
		    			}
		    		} else if (gotYear) {
		    			sb.append(year);
		    		}
		    		sb.append(")");
		    		title = sb.toString();
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				listeningTo = title;
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					listeningTo = audioItem.uri;
				}
			}
		}

		listeningTo = getString(R.string.listening_to, listeningTo);
		return listeningTo;
	}

	/**
	 * Reconciles the cache records for each playlist item with the files on disk and, when the
	 * audio service is bound, with its play state; the activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio549284 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CachePreferences.isStorageAvailable();
				boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When another playlist is playing, the current item is AudioItem.empty(),
					// which isSameAs compares against for each row.
					boolean isPlayingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on each pass so onStop's cancel ends the loop early.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(currentItem);
						if (activity.audioCacheService.isInCache(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								// A record marked downloaded whose file is gone, or whose storage
								// is unavailable, is marked not downloaded.
								if (!(storageAvailable && activity.isCacheFilePresent(cacheItem.fileName))) {
									activity.audioCacheService.markDownloaded(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.markDownloaded(uri, true);
								} else {
									activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading only when auto download is enabled
							// and the item is cacheable and not live.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.download(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isPlayingThis || !isCurrent)) {
								activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track's record mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; in any other state the row is
						// skipped.
						if (isPlayingThis && isCurrent) {
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								newState = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							activity.audioCacheService.setCacheStatus(uri, newState);
							changed = true;
						}
					}
				} else {
					// Without the audio service only the downloaded flags are reconciled; play
					// states are left alone.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem == null) {
							continue;
						}
						String uri = audioItem.uri;
						if (activity.audioCacheService.isInCache(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.downloaded) {
								if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.markDownloaded(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
									activity.audioCacheService.markDownloaded(uri, true);
								} else {
									activity.audioCacheService.setCacheStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The adapter redraws only if something changed and the task was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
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
        trackInfoTaskRunning = null;
        pendingTrackInfoItem = null;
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
