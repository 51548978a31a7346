/*
 * Runs a soundboard screen that lists audio tracks, plays them through a bound audio service, and
 * lets the user turn a track into a ringtone, notification or alarm sound or manage its cached
 * download. The playlist is built in one of two ways. It is either assembled directly from
 * resource arrays, or requested from a playlist manager service whose results come back as local
 * broadcasts; those broadcasts apply the saved repeat and shuffle modes and hand the list to the
 * audio service. onStart binds the service and registers three local receivers, and onStop saves
 * the playlist, unbinds and unregisters them. Permission flows keep the chosen sound type and row
 * in shared pending fields across dialogs and system callbacks, and playback is stopped when the
 * user leaves the screen unless it is only being recreated.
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
 * The activity is its own row-click, context-menu and button-click listener. Context menu entries
 * carry the action in their group ID and the list row in their item ID, and onContextItemSelected
 * decodes that pair.
 */
public class Audio461391 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * Shared by every instance of this activity, so the reachability check in isParentReachable
	 * always goes through one checker object.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveScrollPosition and restoreScrollPosition can read and set the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * A non-null receiver means it is registered with the local broadcast manager. onStart only
     * creates one when the field is null, and onStop unregisters it and sets it back to null,
     * which prevents double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the last error text shown in the title view, and it is saved in the instance state.
     * onCreate can therefore show the message again after recreation even though the view itself
     * is rebuilt.
     */
    private String statusText;
    /**
     * The list row waiting for a ringtone, notification or alarm assignment while a permission
     * dialog or the settings screen is open. A value of -1 means nothing is pending, and it is
     * always set and cleared together with pendingRequestCode.
     */
    private int pendingPosition = -1;

    /**
     * Set when a refresh animation is asked for before the options menu exists.
     * onCreateOptionsMenu then starts the animation and clears the flag through
     * startRefreshAnimation.
     */
    private boolean startProgressPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated, and cleared in onPause. onDestroy and onUserLeaveHint read it so they do not stop
     * playback during a configuration change.
     */
    private boolean configChanging;
    /**
     * Marks that bindService has been called but no connection has arrived yet. This stops onStart
     * and playTrack from binding a second time, and onStop clears it after unbinding.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean audioBound = false;
    /**
     * Asks for track 0 to start once both the playlist and the service are available. onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True when the track list can be expanded and saved by the playlist manager as JSON. It
     * decides whether onCreate, onRestart and onStop go through the manager at all, and it is kept
     * in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * -1 until onCreate reads the theme color helper. The share actions use the resulting ID to
     * name the theme when they have no other text.
     */
    int themeId = -1;
    private int toolbarColor;
    /**
     * The display rotation captured in onCreate. onPause compares it with the current rotation to
     * tell a screen turn from the user leaving the screen.
     */
    private int startRotation = -1;
    /**
     * The pending sound type: 1 for ringtone, 2 for notification, 3 for alarm, or -1 for none. The
     * same number is used as the permission request code, so onRequestPermissionsResult can map
     * the answer back to a type.
     */
    private int pendingRequestCode = -1;
    /**
     * The row index from the launching intent's AutoPlayTrack extra, or -1. It is consumed by
     * whichever runs first, onServiceConnected or updateAdapter, so the track starts at most once.
     */
    private int autoPlayTrack = -1;
    private int defaultFlagsX = -536870913;
    private int defaultFlagsY = -536870913;
	/**
	 * Reused so that quickly cycling the repeat mode replaces the visible message instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private PlaylistHolder playlistLoader;
    /**
     * The refresh action's menu item. It is null until the menu is created, and also when
     * needRefreshAction removed the item; startRefreshAnimation falls back to the pending flag in
     * that case.
     */
    private MenuItem refreshMenuItem;
	/**
	 * Cancelled and cleared in onStop so a cache scan does not keep working on the activity after
	 * it stops.
	 */
	private CacheSyncTask cacheTask;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for playlists the
     * manager can expand and is saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Feature switches for the share action and the context menu entries. The ringtone entry is
     * additionally hidden on devices without phone capability.
     */
    private boolean shareMenuEnabled = false;
    private boolean shareInActionBar = false;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;


    /***** Track info***/
    private View trackInfoView;
    /**
     * Looked up lazily by showStatusText. It is set to null in onStop and after playTrack so the
     * next lookup finds the current view.
     */
    private TextView trackTitleView;

    /**
     * transient state
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is meant to be open. It is cleared by that dialog's OK and
     * cancel handlers and saved so the dialog contents survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * The text fields below feed onPrepareDialog, which shows a section only when its string is
     * non-empty. All of them are written to and restored from the instance state bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The running track-info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info is being fetched. onPrepareDialog reads it to start the lookup. It is
     * saved as a parcelable only while non-null, and onCreate uses its presence to pick a max age
     * of 0 for the playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * Compared by isNewError against a track URI. It is restored from and written to the bundle
     * under LAST_BAD_7.
     */
    volatile String lastErrorHtml;
    /**
     * Bundle keys for the transient track-info and status state. Each is written in
     * onSaveInstanceState and read back in onCreate. TRACK_INFO_GENRE is the key used for
     * trackAlbum.
     */
    private static final String LAST_BAD_7 = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_GENRE = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";

    /***** Track info***/
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Looked up lazily when a position broadcast arrives, and set to null in onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Flipped on every timeBlinker tick, so the current time label alternates between visible and
     * invisible.
     */
    private boolean timeVisible = false;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Delegates to the shared static checker, using the name "material".
     */
    @Override
    protected boolean isParentReachable() {
        return Audio461391.parentChecker.isReachable(this, "material");
    }

    /**
     * Reads the parent class names from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	private final Handler handler = new Handler();// used to run stuff on the ui thread
	/**
	 * Each run applies the current flag and then inverts it. If the flag starts false, the first
	 * tick makes the label INVISIBLE and the second makes it VISIBLE.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer( new Runnable() {
		@Override
		public void run() {
			if ( currentTimeView != null ) {
				int vis;
				if ( timeVisible ) {
					vis = View.VISIBLE;
					currentTimeView.setVisibility( vis );
				} else {
					vis = View.INVISIBLE;
					currentTimeView.setVisibility( vis );
				}
				timeVisible = ! timeVisible;
			}
		}
	});

	// updates the seek bar and current time once a second while playing
	private Runnable progressUpdater=new Runnable() {
		@Override
		public void run() {
			if (Audio461391.this.audioService != null) {
				if (Audio461391.this.seekBar != null) {
					// A position of -1 means the service has no position. The bar is still set to
					// -1 in that case, but the label reads 0:00 instead of a formatted time.
					int position = Audio461391.this.audioService.getCurrentPosition();
					if (position != -1) {
						Audio461391.this.seekBar.setProgress(position);
						Audio461391.this.setCurrentTimeText(formatTime(position));
					} else {
						Audio461391.this.seekBar.setProgress(position);
						Audio461391.this.setCurrentTimeText("0:00");
					}
					// The runnable reposts itself every second only while the service reports that
					// it is playing, so the chain ends on its own at pause or stop.
					if (Audio461391.this.audioService.isPlaying()) {
						Audio461391.this.seekBar.postDelayed(Audio461391.this.progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar the runnable falls back to the progress hook and does not
				// reschedule.
				updateProgressViews();
			}
		}
	};

    /**
     * When the audio service connects, the activity reconciles its own playlist with the one the
     * service already holds, then runs any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's ServiceBinder, which holds a reference to the service
            // object. The cast fails if any other binder type arrives here.
            Audio461391.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio461391.this.audioBound = true;
            updateProgressViews();
            // If the service already holds a non-empty playlist that isSamePlaylist reports as
            // this one, the activity adopts the service's instance so both share the same current
            // index and state. A different non-empty playlist is left untouched, and an empty or
            // missing one is replaced with ours.
            if (Audio461391.this.playlist != null && Audio461391.this.audioService != null) {
                Playlist loaded = Audio461391.this.audioService.getPlaylist();
                if (loaded != null && loaded.size() != 0) {
                    if (Audio461391.this.playlist.isSamePlaylist(loaded)) {
                        Audio461391.this.playlist = loaded;
                        Audio461391.this.audioService.playerType = 1;
                        // Auto-play is set from the result of the refreshCacheStatus hook.
                        Audio461391.this.audioService.setAutoPlay(refreshCacheStatus());
                        refreshCacheStatus();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio461391.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loaded);
                        }
                    }
                } else {
                    Audio461391.this.audioService.setPlaylist(Audio461391.this.playlist);
                    Audio461391.this.audioService.playerType = 1;
                    Audio461391.this.audioService.setAutoPlay(refreshCacheStatus());
                }
                refreshCacheStatus();
                // An explicit AutoPlayTrack index takes precedence over autoPlayPending. Both are
                // cleared once the track has been started.
                if (Audio461391.this.autoPlayTrack >= 0) {
                    Audio461391.this.playTrack(Audio461391.this.autoPlayTrack);
                    Audio461391.this.autoPlayTrack = -1;
                    Audio461391.this.autoPlayPending = false;
                    return;
                }
                if (Audio461391.this.autoPlayPending) {
                    Audio461391.this.playTrack(0);
                    Audio461391.this.autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio461391.this.audioBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at the shared audio_cache.dat file and given this
     * activity's own cache file name through mergeAndDelete. The cache views are then refreshed.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Audio461391.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio461391.this.cacheBound = true;
            Audio461391.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio461391.this.cacheService.mergeAndDelete("Audio461391_cache.dat");
            refreshCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio461391.this.cacheBound = false;
            // The playlist holder is dropped together with the cache connection.
            Audio461391.this.playlistLoader = null;
            refreshCacheStatus();
        }
    };

    // The following hooks have no effect and always return false.
    private static boolean updateProgressViews() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean refreshCacheStatus() {
        return false;
    }

    private static boolean updatePlaylistStatus() {
        return false;
    }

    /**
     * Turns a position from the service into label text through TimeFormatter, for both the
     * progress updater and position broadcasts.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Finds the time label on first use. If the layout has no time_current view, the call does
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns false when no cache service is bound or the name is null or empty. Otherwise it
     * checks for the file at the path the cache service maps the name to.
     */
    private boolean localFileExists(String filename) {
        return this.cacheService != null && filename != null && filename.length() > 0
                && new File(this.cacheService.getLocalPath(filename)).exists();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

	/**
	 * Lowercases the activity type and appends a suffix: "Soundboard" becomes "soundboard_event".
	 */
	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event";
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio461391_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	/**
	 * The base class handles the delayed load first, then a banner is loaded into the
	 * contentAdLayout container.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected void setContentView() {
		this.setContentView( R.layout.audio_main);
	}

    /**
     * A color of -1 means no swatch color was found, and the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady( int color, int population ) {
        if ( color != -1 ) {
            this.toolbarColor = color;
        }
    }


    /**
     * The sound type is 1, 2 or 3 for ringtone, notification or alarm, and it doubles as the
     * permission request code. Pending values are stored first so any asynchronous path can finish
     * the job later.
     */
    private void setAsSoundWithPermission(int soundType, int position) {
        this.pendingRequestCode = soundType;
        this.pendingPosition = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without the storage permission the assignment is deferred. onRequestPermissionsResult
        // completes it once the user answers.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED ) {
            // If the system suggests explaining the request, a confirm dialog is shown first. OK
            // requests the permission, while Cancel, any other button, or dismissing the dialog
            // clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio461391.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio461391.this.pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio461391.this.pendingRequestCode = -1;
                                        Audio461391.this.pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio461391.this.pendingRequestCode = -1;
                                Audio461391.this.pendingPosition = -1;
                            }
                        });
            } else {
                // With no explanation needed, the permission is requested straight away and the
                // pending values stay set for the result callback.
                ActivityCompat.requestPermissions(
                        Audio461391.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // With the permission held, the type is mapped to a RingtoneManager constant. An
            // unknown type does nothing, but the pending values are still cleared below.
            switch (soundType) {
                case 1:
                    this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.action.LOAD", null, this, Audio461391_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461391_playlist.json");
        // onCreate and onRestart pass 86400000 ms, which is 24 hours. onCreate passes 0 when a
        // track-info dialog is showing or being fetched.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Completes a track-info lookup. It receives the track and an optional stream result, fills
     * the dialog text fields, and replaces the progress dialog with the info dialog.
     */
    void showTrackInfo(final AudioItem track, final DownloadResult result) {
        // The task fields are cleared before posting, so onSaveInstanceState no longer saves the
        // item of a finished lookup.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // The dialog and field updates are posted to the handler so they run on the thread
            // that owns the handler, whichever thread called this method.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio461391.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcast;
                    // The empty() result is compared by reference and means no stream data is
                    // available. The dialog then shows only the title and description.
                    if (result == null || result == DownloadResult.empty()) {
                        // no shoutcast
                        Audio461391.this.trackTitle = track.title;
                        shoutcast = "";
                    } else {
                        // The platform line separator joins the stream statistics. Titles joined
                        // here are the track title and the song title separated by a blank line:
                        // "Radio" plus "Tune" becomes "Radio", an empty line, then "Tune".
                        String lineEnd = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            Audio461391.this.trackTitle = track.title + lineEnd + lineEnd + result.getSongTitle();
                        } else {
                            Audio461391.this.trackTitle = track.title;
                        }

                        // A non-zero status selects the online string and zero selects offline. It
                        // is followed by current and unique listeners, peak listeners, max
                        // listeners and bitrate, each on its own line.
                        int status = result.status;
                        shoutcast = getString(status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineEnd + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineEnd + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnd + getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnd + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Stream lookups have no artist, album or year, so those sections are blanked
                    // and onPrepareDialog hides them. The scroll position is reset so the dialog
                    // opens at its top.
                    Audio461391.this.trackShoutcast = shoutcast;
                    Audio461391.this.trackArtist = "";
                    Audio461391.this.trackAlbum = "";
                    Audio461391.this.trackYear = "";
                    Audio461391.this.trackDescription = track.description;
                    Audio461391.this.trackInfoScrollY = 0;
                    Audio461391.this.showingTrackInfo = true;

                    Audio461391.this.showDialog(DIALOG_TRACK_INFO);
                    Audio461391.this.isNewError(track.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastErrorHtml. While lastErrorHtml
     * is null, any non-null URI counts as new. onPrepareDialog uses this to decide whether to
     * fetch stream info.
     */
    private boolean isNewError(String html) {
        return html != null && !html.equals(this.lastErrorHtml);
    }

    /** Ends a track-info lookup: the task and its item are dropped, so a later save does not restart it. */
    void finishTrackInfoLoad() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Drops the built track-info dialog, so the next showDialog builds its views from the current fields. */
    void refreshTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** Makes the track-info dialog open at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid, that the item is not a live stream, and that a ringtone is not requested on a device
     * without a phone. Each failure shows its own toast and stops.
     */
    private void setAsSound(int position, int ringtoneType) {
        // can't do anything if no external storage is available
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Reads the field into a local so all the checks below work on one playlist object.
        Playlist plist = this.playlist;
        if (plist != null) {
            AudioItem item = null;

            // An invalid index leaves item null, which ends in the could-not-get-item toast.
            if (plist.isValidIndex(position)) {
                item = plist.getItem(position);
            }

            if (item != null) {
                // Live streams are refused because there is no file to assign.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // check for Wi-Fi only devices
                if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The actual assignment is done by SetRingtoneService, which receives the item,
                // the playlist's asset folder and the type. Its result comes back as a local
                // broadcast to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.AUDIO_FOLDER", plist.folder);
                intent.putExtra("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the localized name used in the error toasts. Its callers only
     * pass the alarm, ringtone or notification constants; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Used when the app may not write system settings. The type and row are stored as pending
     * values and a confirm dialog explains the request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        this.pendingRequestCode = ringtoneType;
        this.pendingPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system screen for managing this package's
                                // write-settings permission, using request code 50.
                                // onActivityResult retries the assignment with the pending values
                                // when the user returns.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dranenix.voicesofmlbb"));
                                startActivityForResult(intent, REQUEST_CODE_REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio461391.this.pendingRequestCode = -1;
                                Audio461391.this.pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio461391.this.pendingRequestCode = -1;
                        Audio461391.this.pendingPosition = -1;
                    }
                });
    }

    /**
     * The text is stored before the view lookup, so it is saved in the instance state even if the
     * title view is missing.
     */
    private void showStatusText(String s) {
        this.statusText = s;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(s);
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts. Both are currently consumed
     * without any UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.dranenix.voicesofmlbb.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Marks the row as current in the activity's playlist, then asks the audio service to play
     * that index. Nothing is played if the adapter has no item at the position or the service is
     * not connected yet.
     */
    private void playTrack(int position) {
        Playlist playlist = Audio461391.this.playlist;
        // The index is updated even when playback cannot start, so the list still highlights the
        // chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) Audio461391.this.recyclerView.getAdapter();
        // The item is taken from the adapter, so position must be an adapter position. A null
        // adapter or a missing item ends the method here.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (Audio461391.this.audioService != null) {
                Audio461391.this.audioService.setPlaylist(Audio461391.this.playlist);
                Audio461391.this.audioService.playerType = 1;
                Audio461391.this.audioService.setAutoPlay(false);

                // The explicit intent is built from the service's own play action and class. The
                // index travels in the TRACK_INDEX extra.
                Intent intent = new Intent(Audio461391.this.audioService.getPlayAction(), null, Audio461391.this, Audio461391.this.audioService.getClass());
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);

                Audio461391.this.startService(intent);
                // Dropping the cached title view forces showStatusText to look it up again.
                Audio461391.this.trackTitleView = null;

                // If the connection was lost, the same play intent is used to bind again.
                // bindRequested keeps onStart from binding a second time.
                if (!audioBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Before Android M the app could always write settings, so this returns true there. From M on
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Devices whose phone type is PHONE_TYPE_NONE, such as Wi-Fi-only tablets, count as not
     * phone-capable. A missing TelephonyManager is treated as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED. A read-only mount therefore counts
     * as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Forwards any cache service broadcast to the cache-status hook.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context ctx, Intent intent ) {
            refreshCacheStatus();
        }
    }

    /**
     * Mirrors audio service broadcasts in the list, seek bar, time label and status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // playback from another screen does not change this list.
            if( !Audio461391.this.isCurrentPlaylistPlaying() ) {
                return;
            }

            if( "com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED".equals(action) ) {
                intent.getStringExtra("com.dranenix.voicesofmlbb.extra.STATE");
                intent.getIntExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 0);
                // A state change redraws every row, because the playing row's look depends on the
                // service state.
                RecyclerView.Adapter adapter = Audio461391.this.recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ( "com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED".equals( action ) ) {
                // The seek bar is looked up the first time a position arrives. Its maximum is
                // reset to the service's duration on each update so it follows track changes.
                if (seekBar == null) {
                    seekBar = (SeekBar) findViewById(R.id.seekbar);
                }
                final SeekBar progress = Audio461391.this.seekBar;

                if (progress != null) {
                    int pos = intent.getIntExtra("com.dranenix.voicesofmlbb.extra.SEEK_POSITION", 0);
                    if (audioService != null) {
                        progress.setMax(audioService.getDuration());
                    }
                    progress.setProgress(pos);
                    Audio461391.this.setCurrentTimeText(formatTime(pos));
                } else {
                    updateProgressViews();
                }
            } else if( "com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                updateNowPlayingText();
            } else if( "com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED".equals(action) ) {
                // nothing to do
            } else if( "com.dranenix.voicesofmlbb.broadcast.ERROR".equals(action) ) {
                // The service's error message replaces the title text, and a null message is
                // ignored.
                String msg = intent.getStringExtra("com.dranenix.voicesofmlbb.extra.ERROR_MESSAGE");
                if( msg != null ) {
                    showStatusText(msg);
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, persists it, and optionally shows s
     * as a toast. Menu selections pass null and get no toast, while the repeat button passes a
     * message.
     */
    private void setRepeatMode( final Playlist.RepeatMode repeatMode, String s ) {
        // The fields are copied to locals before their null checks.
        AudioService audioService = this.audioService;
        if ( audioService != null ) {
            audioService.setRepeatMode( repeatMode );
        }

        Playlist playlist = this.playlist;
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }


        // Stored by enum name under REPEAT_MODE in the shared soundboard preferences, which is the
        // form loadSavedRepeatMode reads back with valueOf. commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences( "com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( s != null && s.length() > 0 ) {
            if ( s != null && s.length() > 0 ) {
                // The one toast is created on first use and only its text changes afterwards.
                if ( this.toast == null ) { // re-use toast
                    this.toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
                }
                Toast toast = this.toast;
                if ( toast != null ) {
                    toast.setText( s );
                    toast.show();
                }
            }
        }
    }

	/**
	 * Shows a message with OK and Cancel buttons that share one click listener. The listener tells
	 * them apart by the BUTTON_POSITIVE or BUTTON_NEGATIVE id, while back or an outside touch goes
	 * to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


    /**
     * Handles the return from the write-settings screen. If permission is now granted and a type
     * and row are pending, the storage-permission step runs again; otherwise the pending values
     * are cleared.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    this.setAsSoundWithPermission(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }

        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed by setAsSoundWithPermission. Only the
     * first grant result is checked, and an empty result array counts as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared whatever the answer, including for codes handed to super.
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list first so the adapter can be attached, restores the track-info and status
     * state, then starts or builds the playlist and records the display rotation.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
	    this.localBroadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Audio461391_activity_title );
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

        // Read only once per instance: the -1 check keeps an ID that is already set.
        if ( this.themeId == -1 ) {
            this.themeId = ThemeHelper.getThemeColor( this );
        }

        boolean hasTrackInfoUri = false;

        // Brings back the track-info dialog text and flags saved by onSaveInstanceState. A
        // non-null saved item means a lookup was in progress.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.lastErrorHtml = savedInstanceState.getString(LAST_BAD_7);
            this.trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            hasTrackInfoUri = this.trackInfoItem != null;
            this.trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackAlbum = savedInstanceState.getString(TRACK_INFO_GENRE);
            this.trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT);

            // The restored status text is shown again right away.
            if (this.statusText != null) {
                showStatusText(this.statusText);
            }

            this.startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // check for playlist autoplay
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent did not ask for a specific track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // try to load the playlist from JSON, and if that doesn't work, then expand and reload
        if (!Audio461391_PlaylistManager.isLoading(this)) {
            // check if we can expand it locally
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio461391_track_types, R.array.Audio461391_track_files);
            // For an expandable playlist, the JSON copy is loaded through the manager and the
            // refresh action is offered. Otherwise the playlist is built right here from the four
            // track resource arrays and attached to the list.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a fresh start with no track-info state passes 86400000 (24 hours),
                // while a restored or pending info dialog passes 0.
                loadPlaylist(!this.showingTrackInfo && !hasTrackInfoUri ? 86400000L : 0L);
            } else {
                // The expander's id, source, modes and class name match what expandPlaylist sets,
                // so the two paths build playlists with the same identity.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio461391/playlist_13";
                expander = expander.addTracks(this, R.array.Audio461391_track_files, R.array.Audio461391_track_titles, R.array.Audio461391_track_descriptions, R.array.Audio461391_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                // The playlist is ready synchronously here, so the adapter is attached immediately
                // instead of waiting for a broadcast.
                updateAdapter();
            }
        } else {
            // While the manager is still busy, the playlist will come from its broadcast.
            // Expandability is recomputed only on a fresh start, because the saved state already
            // holds it otherwise.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable( this, R.array.Audio461391_track_types, R.array.Audio461391_track_files );
            }

            // If the manager is expanding, the refresh animation is shown (or marked pending until
            // the menu exists).
            if (Audio461391_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // control sound volume button(s)
        this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        // remember the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.startRotation = display.getRotation();
        }
    }

    /**
     * Builds the options menu: the share item appears only when it belongs in the action bar, and
     * the refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater mi = getMenuInflater();
        mi.inflate( R.menu.soundboard_list_options_menu, menu );

        // A share item in the action bar is always shown and gets the share icon. Otherwise it is
        // removed from the menu.
        if( this.shareInActionBar ) {
            MenuItem item = menu.findItem( R.id.share );
            if( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // Keeping a reference lets startRefreshAnimation and stopRefreshAnimation drive the item
        // later.
        if( this.needRefreshAction ) {
            this.refreshMenuItem = menu.findItem( R.id.refresh );
            // A refresh that started before the menu existed now gets its animation.
            if( this.startProgressPending ) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Passes the inflater and true to the base class's own menu overload.
        return super.onCreateOptionsMenu( mi, menu, true );
    }

	/**
	 * Checks the repeat submenu entry that matches the current mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		MenuItem repModeItem = menu.findItem( R.id.repeat_mode );
		if ( repModeItem != null ) {
			SubMenu submenu = repModeItem.getSubMenu();
			if ( submenu != null ) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Defaults to the off entry, so any mode other than ONE_TRACK or ALL_TRACKS checks
				// off.
				int repId = R.id.repeat_mode_off;
				switch ( repeatMode ) {
					case ONE_TRACK:
						repId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem item = submenu.findItem( repId );
				if ( item != null ) {
					item.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Row taps play the tapped track and log a play event.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as the adapter's no-position value, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Soundboard", "Play", "Audio461391");
	}

    /**
     * Dispatches the transport and indicator buttons by view ID. A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 1;

                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Play resumes at the playlist's current index, or index 0 without a playlist,
                // with player type 1.
                intent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Soundboard", "Play", "Audio461391");
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass())); // the class makes it an explicit intent
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass())); // the class makes it an explicit intent
            }
        } else if (viewId == R.id.prev) {
            // isCurrentPlaylistPlaying is only true with a connected service, so the service is
            // safe to dereference here.
            if (isCurrentPlaylistPlaying()) {
                // When the service holds this playlist, it moves to the previous track itself.
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                // Otherwise only the list's own current index moves, and the rows are redrawn to
                // show it.
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(viewId == R.id.indicator_shuffle) {
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                this.getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.getString(R.string.audio_shuffle_is_off);
            }
        }  else if( viewId == R.id.indicator_repeat ) {
                // cycle repeat through off, single, all
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Each press moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, ALL_TRACKS back to OFF. Each step shows its own toast.
                switch( repeatMode ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, this.getString( R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, this.getString( R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, this.getString( R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
            }
        }

    /**
     * result records whether this method handled the item. Any item left unhandled goes to super.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean result = false;

        switch( item.getItemId() ) {
            case R.id.stop: {
                if( this.audioService != null ) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat entries only count as handled when a playlist exists.
                if ( this.playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if ( this.playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if ( this.playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    result = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before a refresh so updateAdapter can restore it
                // once the expanded playlist arrives.
                this.saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent( "Soundboard", "Refresh", "Audio461391" );
                result = true;
                break;
            }

            case R.id.goto_current_track: {
				// Jumping to the current track only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.share: {
                // The share text is built from the playing track if the service is active.
                // Otherwise it comes from the list's selected track, and as a last resort from the
                // theme name.
                String s = "";

                // see if there's something playing
                if( this.audioService != null && this.audioService.isActive()) {
                    // get notification text as base
                    String title = this.audioService.getNowPlayingText();
                    // The now-playing text is used unless it is empty or equals the no-track
                    // placeholder. It is wrapped in the listening-to string.
                    if( title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)) ) {
                        s = getString( R.string.listening_to, title );
                    }
                    // if the item is a link, append it
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    // A remote item's URI is appended after a space, or alone if there was no
                    // title.
                    if( audioItem != null && audioItem.isRemote() ) {
                        if ( s.length() > 0 ) {
                            s += " ";
                        }
                        s += audioItem.uri;
                    }
                } else {
                    // if there's anything selected on the list, use it
                    if( this.playlist != null && this.playlist.getCurrentIndex() != -1 ) {
                        // Without active playback, the list's current item is described, provided
                        // an index is selected.
                        s = this.describeTrack( this.playlist.getCurrentItem() );
                    }
                }

                // With still no text, the theme name is shared instead.
                if ( s.length() == 0 ) {
                    s = getString( R.string.listening_to, ThemeHelper.getThemeName( this, this.themeId ) );
                }

                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType("text/plain");
                intent.putExtra( Intent.EXTRA_TEXT, s );
                startActivity( intent );

                result = true;
                break;
            }

            default: {
                break;
            }
        }

        if( !result ) {
            result = super.onOptionsItemSelected( item );
        }

        return result;
    }

    /**
     * Connects the list to the current playlist, restores the saved scroll row, and then carries
     * out any pending auto-play. It does nothing when the list view does not exist.
     */
    private void updateAdapter() {
        if( this.recyclerView == null ) {
            return;
        }

        // The first call attaches a new adapter, with the activity as item-click and context-menu
        // listener. Later calls only swap the playlist so the adapter and its position are kept.
        if( this.recyclerView.getAdapter() == null ) {
            // attach a new adapter from scratch
            this.recyclerView.setAdapter( new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio461391));
        } else {
            // already have an adapter so just connect it to the new playlist
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist( this.playlist );
            }
        }

        // restore user scroll position
        this.restoreScrollPosition();

        // sync service to new playlist
        if( this.playlist != null && this.audioService != null ) {
            // The requested track is played only if the service is stopped, or paused on a
            // different playlist. It never interrupts playback of this same playlist. The request
            // is consumed either way.
            if( this.autoPlayTrack >= 0 ) {
                boolean sameFile = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
                // Example: the service is paused on another playlist and AutoPlayTrack is 3, so
                // track 3 starts. If it is paused on this playlist, nothing starts but the request
                // is still cleared.
                if( this.audioService.isStopped() || (this.audioService.isPaused() && !sameFile) ) {
                    playTrack( this.autoPlayTrack );
                }
                // consume autoplay indication
                this.autoPlayTrack = -1;
            } else if( this.autoPlayPending  ) {
                boolean sameFile = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );
                if( this.audioService.isStopped() || (this.audioService.isPaused() && !sameFile) ) {
                    playTrack( 0 );
                }
            } else {
                return;
            }
            // Reached only after an auto-play request was handled. Without a request the method
            // returns above and leaves autoPlayPending alone.
            this.autoPlayPending = false;
        }
    }

    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * The request code for the write-settings screen. It is kept apart from 1, 2 and 3, which are
     * used as storage-permission request codes.
     */
    private static final int REQUEST_CODE_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Expands the refresh item's action view as a progress display. Without the item yet, it
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressPending = false;
        } else {
            this.startProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared too, so a menu created later does not restart an animation that
     * has already ended.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressPending = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * as JSON. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio461391_PlaylistManager.class);

        // This playlist carries only id, source, modes and class name, with no tracks. It goes to
        // the manager through setLoadedPlaylist rather than through the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio461391/playlist_13";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();

        Audio461391_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILES_RES_ID", R.array.Audio461391_track_files);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio461391_track_titles);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio461391_track_descriptions);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio461391_track_types);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461391_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * The saved preference wins. loadSavedRepeatMode falls back to OFF when nothing is stored, so
     * the chain below is used only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // first try to read it from the preferences
        Playlist.RepeatMode defaultVal = this.loadSavedRepeatMode();
        Playlist.RepeatMode repeatMode = defaultVal;

        // if that fails, then try the playlist
        if( repeatMode == null ) {
            // After the preference come the activity's playlist, then the service's mode, then
            // OFF.
            if( this.playlist != null ) {
                repeatMode = this.playlist.repeatMode;
            } else if( this.audioService != null ) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Starts from SEQUENTIAL, and that value is what the method returns.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode defaultVal = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.ShuffleMode shuffleMode = defaultVal;

        // if that fails, then try the playlist
        if( shuffleMode == null ) {
            if( this.playlist != null ) {
                shuffleMode = this.playlist.shuffleMode;
            } else if( this.audioService != null ) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = this.getSharedPreferences( "com.dranenix.voicesofmlbb.SoundBoardActivity", MODE_PRIVATE );
        // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
        // name. setRepeatMode stores name(), so its values read back cleanly.
        return ( prefs != null ) ? Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) ) : null;
    }

    // hands the given playlist to the audio service, keeping the current track if the service plays the same playlist
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens unless the service is connected and a playlist is given. If the service
        // holds no playlist yet, the new one is handed over directly.
        if ( this.audioService != null && playlist != null ) {
            Playlist loaded = this.audioService.getPlaylist();
            if ( loaded != null ) {
                Playlist.prepare();
                // If the service's playlist already matches this one, only the playback state is
                // copied below and the current index is left alone.
                if ( !loaded.matches( this.playlist ) ) {
                    // A playlist that is not the same one is left alone, and the service keeps its
                    // own.
                    if ( !loaded.isSamePlaylist( playlist ) ) {
                        return;
                    }
                    // check if the current item is the same one we have loaded
                    int index = loaded.getCurrentIndex();
                    // The service's index is trusted only if its item there is the one the service
                    // reports as current. Otherwise the current item is searched for in the new
                    // list, first as an item and then by URI, and -1 means it was not found.
                    if ( index == -1 || !AudioItem.areSame( loaded.getItem( index ), this.audioService.getCurrentItem() ) ) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if ( item != null ) {
                            // Example: the service plays an item at index 3 of its old list, and
                            // the new list holds it at index 5, so the new playlist's current
                            // index becomes 5.
                            index = playlist.indexOf( item );
                            if ( index == -1 ) {
                                index = playlist.indexOfUri( item.uri );
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's index
                    // unchanged.
                    if ( playlist.isValidIndex( index ) ) {
                        playlist.setCurrentIndex( index );
                    }
                }

                // copy the playback state
                playlist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist( playlist );
            this.audioService.playerType = 1;
        }
    }

    /**
     * Handles the playlist manager's results: loaded, not loaded, expanded, saved or error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context ctx, Intent intent ) {
            final String action = intent.getAction();

            // Whether the service is idle or holds this playlist is decided before the field is
            // replaced, because the test compares against the old playlist.
            if( "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // playlist loaded from JSON, so adjust the loaded playlist to match our options
                boolean currentPlaylistWasPlaying = ( Audio461391.this.audioService != null  && ( ( Audio461391.this.audioService.getPlaylist() == null ) || Audio461391.this.audioService.getPlaylist().isSamePlaylist( Audio461391.this.playlist ) ) );

                // retrieve options and apply to the playlist before saving and giving it to the adapter
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its playlist over through a static slot, and the saved modes
                // are applied to it before it is used.
                Playlist playlist = Audio461391_PlaylistManager.getLoadedPlaylist();

                // if we got a playlist back, let's use it
                if( playlist != null ) {
                    Audio461391.this.playlist = playlist;
                    Audio461391.this.playlist.repeatMode = repeatMode;
                    Audio461391.this.playlist.shuffleMode = shuffleMode;
                    // The service is synced, the list is redrawn, and the list is saved again so
                    // the applied modes are stored.
                    Audio461391.this.syncServicePlaylist( Audio461391.this.playlist );

                    // update content so we can display it in refreshed state
                    Audio461391.this.updateAdapter();

                    // resave since we've applied user preferences
                    Audio461391.this.savePlaylist();

                    // give it to the audio service if we were playing
                    if( currentPlaylistWasPlaying ) {
                        // If the service was idle or on this playlist, it now holds the new
                        // instance.
                        Audio461391.this.audioService.setPlaylist( Audio461391.this.playlist );
                        Audio461391.this.audioService.playerType = 1;
                    }
                    updatePlaylistStatus();
                    updateProgressViews();
                    refreshCacheStatus();
                }
            } else if( "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // playlist not loaded from JSON, so expand it
                Audio461391.this.expandPlaylist();
            } else if( "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // The expanded result is handled like a loaded one, except it is not saved here,
                // since expandPlaylist asked the manager to save.
                boolean currentPlaylistWasPlaying = ( Audio461391.this.audioService != null  && ( ( Audio461391.this.audioService.getPlaylist() == null ) || Audio461391.this.audioService.getPlaylist().isSamePlaylist( Audio461391.this.playlist ) ) );

                // retrieve options and apply to the playlist before giving it to the adapter
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The refresh animation is stopped after this block even when no playlist came
                // back.
                Playlist playlist = Audio461391_PlaylistManager.getLoadedPlaylist();

                // if we got a playlist back, let's use it
                if( playlist != null ) {
                    Audio461391.this.playlist = playlist;
                    Audio461391.this.playlist.repeatMode = repeatMode;
                    Audio461391.this.playlist.shuffleMode = shuffleMode;
                    Audio461391.this.syncServicePlaylist( Audio461391.this.playlist );

                    // update content so we can display it in refreshed state
                    Audio461391.this.updateAdapter();

                    // give it to the audio service if we were playing
                    if( currentPlaylistWasPlaying ) {
                        Audio461391.this.audioService.setPlaylist( Audio461391.this.playlist );
                        Audio461391.this.audioService.playerType = 1;
                    }
                    refreshCacheStatus();
                }

                // no longer expanding
                Audio461391.this.stopRefreshAnimation();
            } else if( "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
                // nothing to do
            } else if( "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // A missing status is ignored. An ERROR_EXPANDING status ends the refresh
                // animation, and any other status is ignored.
                String status = intent.getStringExtra( "com.dranenix.voicesofmlbb.PlaylistManager.extra.STATUS" );
                if( status != null ) {
                    // valueOf throws if the manager sends a name that is not a PlaylistStatus
                    // constant.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf( status );
                    switch( statusEnum ) {
                        case ERROR_EXPANDING:
                            Audio461391.this.stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as the activity. It does not check whether
     * anything is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ( this.audioService != null && this.playlist != null ) &&
                ( this.playlist.isSamePlaylist( (this.audioService.getPlaylist()) ) );
    }

    /**
     * Scrolls to the row saved by saveScrollPosition in this activity's own preferences. It goes
     * to row 0 when nothing is saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if ( prefs != null ) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null ) {
                this.layoutManager.scrollToPosition( listIndex );
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, under listIndex with a
     * synchronous commit.
     */
    private void saveScrollPosition() {
        if ( this.layoutManager != null ) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == RecyclerView.NO_POSITION ) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", listIndex );
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to write the current playlist to the JSON file. The intent carries only the
     * file name; the playlist goes through setLoadedPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.action.SAVE", null, this, Audio461391_PlaylistManager.class);
        intent.putExtra("com.dranenix.voicesofmlbb.PlaylistManager.extra.FILENAME", "Audio461391_playlist.json");
        Audio461391_PlaylistManager.setLoadedPlaylist( this.playlist );
        startService(intent);
    }

	/**
	 * Brings the cache service's per-item states in line with the files on disk and with the audio
	 * service's playback. Returns true if any status changed, so the list can be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute, because doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio461391 activity;

		@Override
		protected Boolean doInBackground( Void... params ) {
			boolean result = false;

			// Nothing is checked unless a playlist exists and the cache service is bound.
			if ( (activity.playlist != null) && (activity.cacheService != null) ) {
				// Cached files only count as present while caching is enabled. Queued items are
				// only started when auto-download is on.
				boolean autoCache = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				// walk through all URIs and update cache status

				if( activity.audioService != null ) {

                    // Items only count as playing when the service holds this same playlist.
                    // Otherwise an empty placeholder item is compared.
                    boolean isCurrentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// get current item
					AudioItem currentItem = isCurrentPlaylistPlaying? activity.audioService.getCurrentItem() : AudioItem.empty();

					// The loop stops early when the task is cancelled and skips missing items.
					int count = activity.playlist.size();
					for ( int i = 0; i < count; ++i ) {

						if ( this.isCancelled() ) {
							break;
						}

						AudioItem item = activity.playlist.getItem( i );
						if ( item == null ) {
							continue;
						}

						String uriString = item.uri;

						boolean currentItemEquality = item.isSameAs(currentItem);

						// if we previously set this to downloaded, check that the file is still there
						if ( activity.cacheService.isInCache( uriString ) ) {
							CacheItem cacheItem = activity.cacheService.getCacheItem( uriString );
							// An item flagged as downloaded is unflagged when caching is off or
							// its file has gone missing.
							if ( cacheItem.downloaded ) {
								// Example: caching is enabled but the local file was deleted, so
								// the item is marked not downloaded and result becomes true.
								if ( !( autoCache && activity.localFileExists( cacheItem.fileName ) ) ) {
                                    activity.cacheService.markDownloaded(uriString, false);
									result = true;
								}
							} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
								// A DOWNLOADED state without the downloaded flag is confirmed when
								// the file exists, and reset to NONE otherwise.
								if ( autoCache && activity.localFileExists( cacheItem.fileName ) ) {
									activity.cacheService.markDownloaded( uriString, true );
								} else {
									activity.cacheService.setCacheStatus( uriString, CacheItem.CacheState.NONE );
								}

								result = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// A queued item is downloaded when auto-download is on, unless it is
							// not cacheable or is a live stream. An item still marked PLAYING or
							// STREAMING that is not the service's current item is set to STOPPED.
							if ( autoDownload && state == CacheItem.CacheState.QUEUED ) {
								// download it unless it's a live stream
								if ( item.isCacheable() && !item.type.isLiveStream() ) {
									activity.cacheService.download( item.uri );
								}
							} else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) && ( !isCurrentPlaylistPlaying || !currentItemEquality ) ) {
								// not current playlist or item
								activity.cacheService.setCacheStatus( uriString, CacheItem.CacheState.STOPPED );
								result = true;
							}
						}
						// The service's current item gets STREAMING or PLAYING while playing and
						// PAUSED while paused. A stopped service leaves its state as it is.
						if ( isCurrentPlaylistPlaying && currentItemEquality ) {
							// this item should be playing, streaming or paused
							if ( activity.audioService.isPlaying() ) {
								if ( activity.audioService.isStreaming() ) {
									activity.cacheService.setCacheStatus( uriString, CacheItem.CacheState.STREAMING );
								} else {
									activity.cacheService.setCacheStatus( uriString, CacheItem.CacheState.PLAYING );
								}
								result = true;
							} else if ( activity.audioService.isPaused() ) {
								activity.cacheService.setCacheStatus( uriString, CacheItem.CacheState.PAUSED );
								result = true;
							}
						}

					}
				} else {
					// no audio service, so worry only about downloads and downloaded

					int count = activity.playlist.size();
					// Without an audio service, only the downloaded-file checks from the loop
					// above are run.
					for ( int i = 0; i < count; ++i ) {

						if ( this.isCancelled() ) {
							break;
						}

						AudioItem item = activity.playlist.getItem( i );
						if ( item == null ) {
							continue;
						}

						String uriString = item.uri;

						// if we previously set this to downloaded, check that the file is still there
						if ( activity.cacheService.isInCache( uriString ) ) {
							CacheItem cacheItem = activity.cacheService.getCacheItem( uriString );
							if ( cacheItem.downloaded ) {
								if ( !( autoCache && activity.localFileExists( cacheItem.fileName ) ) ) {
                                    activity.cacheService.markDownloaded(uriString, false);
									result = true;
								}
							} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
								if ( autoCache && activity.localFileExists( cacheItem.fileName ) ) {
									activity.cacheService.markDownloaded( uriString, true );
								} else {
									activity.cacheService.setCacheStatus( uriString, CacheItem.CacheState.NONE );
								}

								result = true;
							}
						}

					}

				}
			} else if ( activity.playlist != null ) {
				AudioCacheService service = activity.cacheService;
			}
			return Boolean.valueOf( result );
		}

		/**
		 * Rows are redrawn only when the task was not cancelled, something changed, and the list
		 * still exists.
		 */
		@Override
		protected void onPostExecute( Boolean result ) {
			if ( !this.isCancelled() && result.booleanValue() && activity.recyclerView != null ) {
				// if anything changed, then refresh the view
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

    /**
     * Adds the row's actions to the context menu. The group ID picks the action (1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item ID holds the row position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu entries are added for an invalid row or a missing playlist.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is left out on devices that cannot make calls, matching the check in
        // setAsSound.
        if (this.ringtoneMenuEnabled && isPhoneCapable()) {
            menu.add( 1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.notificationMenuEnabled) {
            menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmMenuEnabled) {
            menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareMenuEnabled) {
            menu.add( 4, position, 0, R.string.audio_context_menu_share);
        }
    }

	/**
	 * Builds the managed dialogs once. Their contents are filled in onPrepareDialog, so a dialog
	 * built here can be shown again with new data.
	 */
	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog result;

		switch ( id ) {
			// The inflated view is kept in trackInfoView, which is where onPrepareDialog and
			// onSaveInstanceState find its text views and scroll view.
			case DIALOG_TRACK_INFO: {
				// inflate the track info view so we can show it in an alert dialog
				this.trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null );

				// create track info dialog
				result = new AlertDialog.Builder( this )
						.setTitle(R.string.track_info_dialog_title) // title
						.setView(this.trackInfoView) // custom view
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() { // positive button
							// OK and cancel both clear showingTrackInfo so the dialog is not
							// rebuilt after recreation.
							@Override
							public void onClick( DialogInterface dialog, int which ) {
								Audio461391.this.showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( DialogInterface dialog ) {
								Audio461391.this.showingTrackInfo = false;
							}
						} )
						.create();
				break;
			}

			// An indeterminate progress dialog is shown while track info is fetched.
			case DIALOG_TRACK_INFO_PROGRESS: {
				// create progress dialog
				ProgressDialog progressDialog = new ProgressDialog( this );
				result = progressDialog;
				progressDialog.setMessage(getString( R.string.getting_track_info ));
				progressDialog.setIndeterminate( true );
				// Cancelling it cancels the running lookup and removes the dialog, so the next
				// show builds a fresh one. Without a task, cancelling only closes the dialog.
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						if ( Audio461391.this.trackInfoTask != null ) {
							Audio461391.this.trackInfoTask.cancel( true );
							Audio461391.this.trackInfoTask = null;
							Audio461391.this.trackInfoItem = null;
							Audio461391.this.removeDialog( DIALOG_TRACK_INFO_PROGRESS );
						}
					}
				});
				break;
			}

			default: {
				result = super.onCreateDialog( id );
				break;
			}
		}

		return result;
	}

	/**
	 * Fills the track-info dialog from the text fields, or starts the lookup for the progress
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );

		// build content after dialog is created, so it updates on screen rotation

		if ( id == DIALOG_TRACK_INFO ) {
			// track/stream info dialog
			if ( this.showingTrackInfo ) {
				// Only runs while showingTrackInfo is set and the view has been inflated.
				if ( this.trackInfoView != null ) {

					TextView titleText = (TextView) this.trackInfoView.findViewById( R.id.title_text );
					if ( titleText != null ) {
						// An empty or null title shows the no-title string instead.
						titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = this.trackInfoView.findViewById( R.id.artist_heading );
					View artistLine = this.trackInfoView.findViewById( R.id.artist_line );

					TextView artistText = (TextView) this.trackInfoView.findViewById( R.id.artist_text );
					// Artist, album, year, stream statistics and description each follow the same
					// rule: heading, divider and text are VISIBLE with a non-empty string, and
					// GONE otherwise.
					if ( this.trackArtist != null && this.trackArtist.length() > 0 ) {
						// show artist
						if ( artistHeading != null ) {
							artistHeading.setVisibility( View.VISIBLE );
						}
						if ( artistLine != null ) {
							artistLine.setVisibility( View.VISIBLE );
						}
						if ( artistText != null ) {
							artistText.setText( this.trackArtist );
							artistText.setVisibility( View.VISIBLE );
						}
					} else {
						// hide artist
						if ( artistHeading != null ) {
							artistHeading.setVisibility( View.GONE );
						}
						if ( artistLine != null ) {
							artistLine.setVisibility( View.GONE );
						}
						if ( artistText != null ) {
							artistText.setVisibility( View.GONE );
						}
					}

					View albumHeading = this.trackInfoView.findViewById( R.id.album_heading );
					View albumLine = this.trackInfoView.findViewById( R.id.album_line );

					TextView albumText = (TextView) this.trackInfoView.findViewById( R.id.album_text );
					if ( this.trackAlbum != null && this.trackAlbum.length() > 0 ) {
						// show album
						if ( albumHeading != null ) {
							albumHeading.setVisibility( View.VISIBLE );
						}
						if ( albumLine != null ) {
							albumLine.setVisibility( View.VISIBLE );
						}
						if ( albumText != null ) {
							albumText.setText( this.trackAlbum );
							albumText.setVisibility( View.VISIBLE );
						}
					} else {
						// hide album
						if ( albumHeading != null ) {
							albumHeading.setVisibility( View.GONE );
						}
						if ( albumLine != null ) {
							albumLine.setVisibility( View.GONE );
						}
						if ( albumText != null ) {
							albumText.setVisibility( View.GONE );
						}
					}

					View yearHeading = this.trackInfoView.findViewById( R.id.year_heading );
					View yearLine = this.trackInfoView.findViewById( R.id.year_line );

					TextView yearText = (TextView) this.trackInfoView.findViewById( R.id.year_text );
					if ( this.trackYear != null && this.trackYear.length() > 0 ) {
						// show year
						if ( yearHeading != null ) {
							yearHeading.setVisibility( View.VISIBLE );
						}
						if ( yearLine != null ) {
							yearLine.setVisibility( View.VISIBLE );
						}
						if ( yearText != null ) {
							yearText.setText( this.trackYear );
							yearText.setVisibility( View.VISIBLE );
						}
					} else {
						// hide year
						if ( yearHeading != null ) {
							yearHeading.setVisibility( View.GONE );
						}
						if ( yearLine != null ) {
							yearLine.setVisibility( View.GONE );
						}
						if ( yearText != null ) {
							yearText.setVisibility( View.GONE );
						}
					}

					View shoutcastHeading = this.trackInfoView.findViewById( R.id.shoutcast_heading );
					View shoutcastLine = this.trackInfoView.findViewById( R.id.shoutcast_line );

					TextView shoutcastText = (TextView) this.trackInfoView.findViewById( R.id.shoutcast_text );
					if ( this.trackShoutcast != null && this.trackShoutcast.length() > 0 ) {
						// show shoutcast
						if ( shoutcastHeading != null ) {
							shoutcastHeading.setVisibility( View.VISIBLE );
						}
						if ( shoutcastLine != null ) {
							shoutcastLine.setVisibility( View.VISIBLE );
						}
						if ( shoutcastText != null ) {
							shoutcastText.setText( this.trackShoutcast );
							shoutcastText.setVisibility( View.VISIBLE );
						}
					} else {
						// hide stream info
						if ( shoutcastHeading != null ) {
							shoutcastHeading.setVisibility( View.GONE );
						}
						if ( shoutcastLine != null ) {
							shoutcastLine.setVisibility( View.GONE );
						}
						if ( shoutcastText != null ) {
							shoutcastText.setVisibility( View.GONE );
						}
					}

					View descriptionHeading = this.trackInfoView.findViewById( R.id.description_heading );
					View descriptionLine = this.trackInfoView.findViewById( R.id.description_line );

					TextView descriptionText = (TextView)this.trackInfoView.findViewById( R.id.description_text );
					if ( this.trackDescription != null && this.trackDescription.length() > 0 ) {
						// show description
						if ( descriptionHeading != null ) {
							descriptionHeading.setVisibility( View.VISIBLE );
						}
						if ( descriptionLine != null ) {
							descriptionLine.setVisibility( View.VISIBLE );
						}

						if ( descriptionText != null ) {
							descriptionText.setText( this.trackDescription );
							descriptionText.setVisibility( View.VISIBLE );

							// The saved scroll offset is applied only when a description is shown.
							// It is posted so it runs after the view has been laid out, because
							// scrolling earlier would be ignored.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById( R.id.scrollview );
							if ( scrollView != null ) {
								scrollView.post( new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo( 0, Audio461391.this.trackInfoScrollY );
									}
								} );
							}

						}
					} else {
						// hide description
						if ( descriptionHeading != null ) {
							descriptionHeading.setVisibility( View.GONE );
						}
						if ( descriptionLine != null ) {
							descriptionLine.setVisibility( View.GONE );
						}
						if ( descriptionText != null ) {
							descriptionText.setVisibility( View.GONE );
						}
					}

				}
			}
		} else if ( id == DIALOG_TRACK_INFO_PROGRESS ) {
			// track/stream info progress dialog
			final AudioItem item = this.trackInfoItem;

			// The progress dialog works on trackInfoItem. With no item, it only removes itself, at
			// the end of this method.
			if ( item != null ) {

				// For a live stream with a URI that counts as new in isNewError, stream info is
				// fetched by a StreamInfoTask. Otherwise the info dialog opens at once with the
				// empty result and shows only title and description.
				if (item.type.isLiveStream()) {
					// get shoutcast info
					if (isNewError( item.uri ) ) {
						this.trackInfoItem = item;
						Downloader.DownloadListener callback = new Audio461391TrackDownloadListener( this, item );

						// The task is stored so cancelling the progress dialog or destroying the
						// activity can cancel it.
						StreamInfoTask task = new StreamInfoTask( callback );
						this.trackInfoTask = task;
						task.execute( new String[]{ item.uri } );
						return;
					}
					showTrackInfo( item, DownloadResult.empty() );
					return;
				}

				// get file info
				this.trackInfoItem = item;

				// File tracks report their metadata through this callback. It is the same for
				// asset and remote tracks.
				TrackInfoCallback callback = new Audio461391TrackInfoLoadedCallback( this, item );

				// if it's in the assets, get track info locally
				if ( item.isAsset() ) {
					// Asset tracks are read from a file descriptor opened on the app's assets.
					AssetTrackInfoTask task = new AssetTrackInfoTask( callback );
					this.trackInfoTask = task;

					try {
						String filePathAndName = item.uri;
						String folderInAssets = this.playlist != null ? this.playlist.folder : null;
						String filePathToLoad;
						// The playlist's asset folder is put in front of the item path when set:
						// folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
						if ( folderInAssets != null && !"".equals( folderInAssets ) ) {
							filePathToLoad = folderInAssets + "/" + filePathAndName;
						} else {
							filePathToLoad = filePathAndName;
						}

						task.execute( new AssetFileDescriptor[]{ this.getAssets().openFd( filePathToLoad ) } );
						return;
					} catch ( IOException e ) {
						// If the asset cannot be opened, the lookup is abandoned and the dialog
						// shows just the item's title and description.
						e.printStackTrace();

						// can't get local info
						final String shoutcast = "";

						// The task fields are cleared so the failed lookup is neither cancelled
						// later nor saved.
						this.trackInfoTask = null;
						this.trackInfoItem = null;

						if ( this.handler != null ) {
							this.handler.post( new Runnable() {
								@Override
								public void run() {
									Audio461391.this.removeDialog( DIALOG_TRACK_INFO_PROGRESS );
									Audio461391.this.trackTitle = item.title;
									Audio461391.this.trackShoutcast = shoutcast;
									Audio461391.this.trackArtist = "";
									Audio461391.this.trackAlbum = "";
									Audio461391.this.trackYear = "";
									Audio461391.this.trackDescription = item.description;
									Audio461391.this.trackInfoScrollY = 0;
									Audio461391.this.showingTrackInfo = true;
									Audio461391.this.showDialog( DIALOG_TRACK_INFO );
								}
							} );
						}
						return;
					}
				}

				// Any other track is looked up from its URI by a StreamTrackInfoTask.
				StreamTrackInfoTask task = new StreamTrackInfoTask( callback );
				this.trackInfoTask = task;
				task.execute( new String[]{ item.uri } );
				return;
			}

			// With no item to look up, removing the dialog is posted to run after this prepare
			// call has finished.
			if ( this.handler != null ) {
				this.handler.post( new Runnable() {
					@Override
					public void run() {
						Audio461391.this.removeDialog( DIALOG_TRACK_INFO_PROGRESS );
					}
				} );
			}
		}
	}

	/**
	 * IDs for the managed dialogs: 2 is the track-info dialog and 3 is its progress dialog.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Carries out a context menu action. The group ID selects the action and the item ID is the
	 * row position; unknown groups go to super, and every known group reports the event as
	 * handled.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		// -1 means no position
        if (item.getItemId() == -1) {
            // An item ID of -1 carries no row and is left to super.
            return super.onContextItemSelected(item);
        }

		int position = item.getItemId();
		boolean played = false;

		switch( item.getGroupId() ) {
			case 1: {
                if (this.ringtoneMenuEnabled) {
                    // Groups 1, 2 and 3 first check write-settings access. With it they go on to
                    // the storage-permission step, and without it the user is sent to the settings
                    // screen.
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
						setAsSoundWithPermission( 1, position );
                    } else {
                        this.requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}

			case 2: {
                if( this.notificationMenuEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if ( canWriteSettings ) {
						setAsSoundWithPermission( 2, position );
                    } else {
                        this.requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}

			case 3: {
                if (this.alarmMenuEnabled) {
                    boolean canWriteSettings = canWriteSettings();
                    if (canWriteSettings) {
						setAsSoundWithPermission( 3, position );
                    } else {
                        this.requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}

			case 4: {
                if( this.shareMenuEnabled) {
					// Group 4 shares a description of the row, falling back to the theme name. A
					// missing playlist or item shows a toast instead.
					Intent intent = null;
					if ( this.playlist != null ) {
						AudioItem aitem = this.playlist.getItem( position );
						if ( aitem != null ) {
							String s = describeTrack( aitem );
							if ( s.length() == 0 ) {
	                            s = getString(R.string.listening_to, ThemeHelper.getThemeName(this, this.themeId));
							}
							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, s );
						} else {
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					if ( intent != null ) {
						this.startActivity( intent );
					}
				}
				break;
			}

			// Group 6 stores the item and shows the progress dialog, and onPrepareDialog starts
			// the lookup from it.
			case 6: {// view details
				if ( this.playlist != null ) {
					AudioItem detailsItem = this.playlist.getItem( position );

					if ( detailsItem != null ) {
						this.trackInfoItem = detailsItem;
						this.showDialog( DIALOG_TRACK_INFO_PROGRESS );
					}
				}
				break;
			}

			case 11: {// download now, auto-play when ready
				if ( ( this.playlist != null ) ) {
					AudioItem item1 = this.playlist.getItem( position );
					// Group 11 downloads a cacheable, non-live item and plays it when ready. Other
					// items are ignored.
					if ( item1 != null && item1.isCacheable() && !item1.type.isLiveStream() ) {
						// register intent with auto-play info
						int requestId = IdGenerator.nextId();

						// The play intent carries the row index, player type 1, the playlist id,
						// the manager's action prefix, a non-empty title, and a PendingIntent that
						// reloads the saved JSON playlist.
						Playlist playlist = this.playlist;
						String title = item1.title;
						Intent msgIntent = new Intent("com.dranenix.voicesofmlbb.audio.action.PLAY", null, this, AudioService.class);
						msgIntent.putExtra("com.dranenix.voicesofmlbb.extra.TRACK_INDEX", position);
						msgIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1);
                        if( playlist != null ) {
                            msgIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_ID", playlist.id);
                        }
                        msgIntent.putExtra("com.dranenix.voicesofmlbb.extra.PLAYLIST_MANAGER_PREFIX", Audio461391_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            msgIntent.putExtra("com.dranenix.voicesofmlbb.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio461391_PlaylistManager.createLoadIntent( this, "Audio461391_playlist.json" );
                        // Each PendingIntent gets a fresh request code from IdGenerator. Two
                        // PendingIntents with the same code and an equal intent would otherwise
                        // resolve to the same one.
                        msgIntent.putExtra( "com.dranenix.voicesofmlbb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.nextId(), loadIntent, 0 ) );

						// This PendingIntent is handed to the cache service and fired when the
						// download finishes.
						PendingIntent pendingIntent = PendingIntent.getService( this, requestId, msgIntent, 0 );
						if ( pendingIntent != null ) {
                            AudioCacheService service = this.cacheService;
							if ( service != null ) {
								// If bound, the cache service starts the download directly.
								// Otherwise a DOWNLOAD intent starts it with the auto-play flag
								// and the PendingIntent.
								service.startDownload(item1.uri, false, true, pendingIntent );
							} else {
								Intent cacheMsgIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheMsgIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item1.uri);
								cacheMsgIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", true);
								cacheMsgIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY_INTENT", pendingIntent ); // intent to run when download is complete
								this.startService(cacheMsgIntent);
							}
							played = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: { // download later
				if ( ( this.playlist != null ) ) {
					AudioItem item1 = this.playlist.getItem( position );
					if ( item1 != null && item1.isCacheable() && !item1.type.isLiveStream() ) {
						// start the download but don't auto-play
						if ( this.cacheService == null ) {
							// Group 12 downloads without auto-play, through the bound service when
							// possible and otherwise through a DOWNLOAD intent.
							Intent cacheMsgIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheMsgIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item1.uri);
							cacheMsgIntent.putExtra("com.dranenix.voicesofmlbb.extra.AUTOPLAY", false);
							this.startService(cacheMsgIntent);
						} else {
							this.cacheService.download( item1.uri );
						}
					}
				}
				break;
			}

			case 13: { // cancel download
				// Group 13 cancels the download only when the cache service is bound. Otherwise
				// nothing happens.
				if ( ( this.playlist != null ) && ( this.cacheService != null ) ) {
					final AudioItem item1 = this.playlist.getItem( position );
					if ( item1 != null ) {
						this.cacheService.cancelDownload( item1.uri );
					}
				}
				break;
			}

			case 14:
			case 15: {
				// Groups 14 and 15 both play the row.
				this.playTrack( position );
				played = true;
				break;
			}

			case 16: {// pause
				// Groups 16 and 17 pause or stop only when the row is the service's current track
				// on this same playlist. Otherwise they do nothing.
				if ( ( this.audioService != null ) && ( this.playlist != null ) && this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex( position ) ) {
					this.audioService.playerType = 1;
					this.audioService.setAutoPlay( false );
					startService( new Intent( this.audioService.getPauseAction(), null, this, this.audioService.getClass() ) );
				}
				break;
			}

			case 17: {// stop
				if ( ( this.audioService != null ) && ( this.playlist != null ) && this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex( position ) ) {
					this.audioService.playerType = 1;
					this.audioService.setAutoPlay( false );
					startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() ) );
				}
				break;
			}

			case 18: { // reset
				if ( ( this.audioService != null ) && ( this.playlist != null  ) ) {
					// Group 18 seeks the service to 0 when the row is the current track, and
					// always resets the row's cache progress when the cache service is bound. The
					// list is redrawn only if something was reset.
					boolean serviceReset = this.playlist.isSamePlaylist( this.audioService.getPlaylist() ) && this.playlist.isCurrentIndex( position );
					boolean cacheReset = false;
					if ( serviceReset ) {
						this.audioService.playerType = 1;
						this.audioService.setAutoPlay( false );
						this.audioService.seekTo( 0 );
						if ( this.cacheService != null ) {
							this.cacheService.setCacheProgress( this.playlist.getUri( position ), 0 );
						}
						cacheReset = true;
					} else if ( this.cacheService != null ) {
						this.cacheService.setCacheProgress( this.playlist.getUri( position ), 0 );
						cacheReset = true;
					}

					if ( cacheReset ) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: {// delete download
				if ( ( this.playlist != null ) ) {
					AudioItem item1 = this.playlist.getItem( position );
					if ( item1 != null ) {
						// Group 19 deletes the cached file at once when the cache service is
						// bound. Otherwise it sends a DELETE intent that starts the service.
						AudioCacheService service = this.cacheService;
						if ( service != null ) {
							// delete the download synchronously if bound
							service.deleteCache( item1.uri );
						} else {
							Intent cacheMsgIntent = new Intent("com.dranenix.voicesofmlbb.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							cacheMsgIntent.putExtra("com.dranenix.voicesofmlbb.extra.FROM_URI", item1.uri);
							this.startService(cacheMsgIntent);
						}
					}
				}
				break;
			}

			default: {
				return super.onContextItemSelected( item );
			}

		}

		// Only play actions (groups 11, 14 and 15) log a play event.
		if ( played ) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent( "Soundboard", "Play", "Audio461391" );
		}

		return true;
	}

    /**
     * Builds share text in the form "title (artist, album, year)" inside the listening-to string,
     * leaving out empty parts, and adds the URI for remote tracks. A track without a title is
     * described by its URI alone.
     */
    private String describeTrack(AudioItem track) {
        String title = "";
        if ( track != null ) {
            String headline = track.title;
            if ( headline != null && headline.length() > 0 ) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                // Example: title "Intro", no artist, album "Live", no year gives "Intro (Live)".
                // Adding artist "Band" gives "Intro (Band, Live)".
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                title = headline;
                if ( haveArtist || haveAlbum || haveYear ) {
                    title += " (";
                    if ( haveArtist ) {
                        title += artist;
                        if ( haveAlbum ) {
                            title += ", " + album;
                        }

                        if ( haveYear ) {
                            title += ", " + year;
                        }
                    } else {
                        if ( haveAlbum ) {
                            title += album;
                            if ( haveYear ) {
                                title += ", " + year;
                            }
                        } else {
                            if ( haveYear ) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }
                // A remote track's URI follows the title after a space.
                if( track.isRemote() ) {
                    if( title.length() > 0 ) {
                        title += " ";
                    }
                    title += track.uri;
                }
            } else {
                // With no title, the URI is used alone. A null track or a missing URI leaves the
                // text empty inside the listening-to string.
                String fname = track.uri;
                if ( fname != null && fname.length() > 0 ) {
                    title = track.uri;
                }
            }
        }

        return getString( R.string.listening_to, title );
    }

    /**
     * Stops playback unless the activity is only being recreated, then cancels any track-info
     * lookup and drops the service reference.
     */
    @Override
    public void onDestroy() {
        // configChanging is set by onRetainCustomNonConfigurationInstance, which runs before
        // onDestroy during a configuration change. Playback therefore survives rotation.
        if ( this.audioService != null && !this.configChanging && this.audioService.isPlaying() ) {
            startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() ) );
        }
        if ( this.trackInfoTask != null ) {
            this.trackInfoTask.cancel( true );
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Stops playback when the screen is left while playing, but not when the screen is only
     * turning, and saves the scroll row.
     */
    @Override
    public void onPause() {
        super.onPause();
        if ( this.audioService != null && this.audioService.isPlaying() ) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if ( display != null ) {
                int rotation = display.getRotation();
                // stop playback unless the screen is just rotating
                if ( this.startRotation == rotation ) {
                    // Playback stops only when the rotation matches the one recorded in onCreate.
                    // A changed rotation is taken as a screen turn.
                    startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() ) );
                }
            }
        }
        saveScrollPosition();
        // Cleared here so that a later onDestroy or onUserLeaveHint without a configuration change
        // stops playback again.
        this.configChanging = false;
    }

    /**
     * When an expandable playlist is shown again, ads are refreshed and the manager's last status
     * picks the next step: EXPANDED expands again and SAVED reloads the JSON with a 24-hour max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if ( this.playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio461391_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs only when the activity is being recreated, so it marks the change that onDestroy and
     * onUserLeaveHint check.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the transient track-info, refresh and status state that onCreate restores.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // The item is saved only while a lookup is in progress, so a restored activity knows a
        // lookup was under way.
        if ( this.trackInfoItem != null ) {
            outState.putParcelable( GETTING_TRACK_INFO, this.trackInfoItem );
        }
        outState.putString( LAST_BAD_7, this.lastErrorHtml );
        outState.putBoolean( SHOWING_TRACK_INFO, this.showingTrackInfo );
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the last stored offset is written.
        if ( this.showingTrackInfo && this.trackInfoView != null ) {
            View scrollView = this.trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( TRACK_INFO_SCROLL_Y, this.trackInfoScrollY );
            }
        }
        outState.putString( TRACK_INFO_TITLE, this.trackTitle );
        outState.putString( TRACK_INFO_GENRE, this.trackAlbum );
        outState.putString( TRACK_INFO_ARTIST, this.trackArtist );
        outState.putString( TRACK_INFO_YEAR, this.trackYear );
        outState.putString( TRACK_INFO_SHOUTCAST, this.trackShoutcast );
        outState.putString( TRACK_INFO_DESCRIPTION, this.trackDescription );
        outState.putBoolean( START_PROGRESS_WHEN_ACTION_READY, this.startProgressPending );
        outState.putBoolean( NEED_REFRESH_ACTION, this.needRefreshAction );
        outState.putBoolean( PLAYLIST_IS_EXPANDABLE, this.playlistExpandable );
        outState.putString( STATUS_TEXT, this.statusText );
    }

    /**
     * Binds the soundboard service and registers the three local receivers. Each step is skipped
     * when it has already been done.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again each time the activity becomes visible.
        this.playerMode = PodcastPreferences.getPlayerType( this );
        // The bind uses the START action with player type 1. audioConnection receives the service,
        // and bindRequested blocks repeat binds until onStop unbinds.
        if ( !this.audioBound && !this.bindRequested ) {
            this.bindRequested = true;
            Intent intent = new Intent( "com.dranenix.voicesofmlbb.soundboard.action.START", null, this, SoundboardService.class );
            intent.putExtra( "com.dranenix.voicesofmlbb.extra.PLAYER_TYPE", 1 );
            bindService( intent, this.audioConnection, Context.BIND_AUTO_CREATE );
        }
        if ( this.audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.dranenix.voicesofmlbb.broadcast.STATE_CHANGED" );
            filter.addAction( "com.dranenix.voicesofmlbb.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.dranenix.voicesofmlbb.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.dranenix.voicesofmlbb.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.dranenix.voicesofmlbb.broadcast.ERROR" );
            // The receivers use the local broadcast manager, so only broadcasts from inside this
            // app reach them.
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.audioServiceReceiver = new AudioServiceReceiver();
            if ( this.audioServiceReceiver != null ) {
                this.localBroadcastManager.registerReceiver( this.audioServiceReceiver, filter );
            }
        }
        if ( this.ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.dranenix.voicesofmlbb.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.dranenix.voicesofmlbb.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if ( this.ringtoneReceiver != null ) {
                this.localBroadcastManager.registerReceiver( this.ringtoneReceiver, filter );
            }
        }
        if ( this.playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.dranenix.voicesofmlbb.Audio461391.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            this.playlistReceiver = new PlaylistManagerReceiver();
            if ( this.playlistReceiver != null ) {
                this.localBroadcastManager.registerReceiver( this.playlistReceiver, filter );
            }
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache scan,
     * unbinds the service and unregisters all receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ( this.playlistExpandable && !Audio461391_PlaylistManager.isSaving( this ) ) {
            savePlaylist();
        }
        if ( this.cacheTask != null ) {
            this.cacheTask.cancel( true );
            this.cacheTask = null;
        }
        // The flags are reset only when a connection existed, so the next onStart binds again.
        if ( this.audioBound ) {
            unbindService( this.audioConnection );
            this.audioBound = false;
            this.bindRequested = false;
        }
        if ( this.audioServiceReceiver != null ) {
            this.localBroadcastManager.unregisterReceiver( this.audioServiceReceiver );
            this.audioServiceReceiver = null;
        }
        if ( this.ringtoneReceiver != null ) {
            this.localBroadcastManager.unregisterReceiver( this.ringtoneReceiver );
            this.ringtoneReceiver = null;
        }
        if ( this.playlistReceiver != null ) {
            this.localBroadcastManager.unregisterReceiver( this.playlistReceiver );
            this.playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the activity restarts.
        this.trackTitleView = null;
        this.seekBar = null;
        // Stopping also clears any pending animation request.
        stopRefreshAnimation();
    }

    /**
     * Leaving the screen, for example with Home, stops playback unless the activity is only being
     * recreated.
     */
    @Override
    protected void onUserLeaveHint() {
        if ( this.audioService != null && !this.configChanging && this.audioService.isPlaying() ) {
            startService( new Intent( this.audioService.getStopAction(), null, this, this.audioService.getClass() ) );
        }
    }
}
